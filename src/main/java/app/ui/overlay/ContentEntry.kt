/*
 * One entry of the content stack: the fragment that shows it, the container that hosts it and the
 * URL it loads (null for text content).
 */
package app.ui.overlay

import app.ui.container.ViewHost

class ContentEntry(val fragment: ContentFragment, val host: ViewHost, val url: String?)
