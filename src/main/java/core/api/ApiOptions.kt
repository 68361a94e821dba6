/*
 * Options a client hands to its call adapters when ApiServiceFactory builds it. The calls here
 * need none, so it carries no values yet.
 */
package core.api

class ApiOptions
