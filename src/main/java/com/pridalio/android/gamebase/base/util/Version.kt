/*
 * Parses a dotted version string into major, minor, patch, pre-release and build-metadata parts
 * and orders versions part by part. Each part keeps its text, defaulting to "0". Comparison stops
 * at the first differing part, and equals and hashCode use the same five parts.
 */
package com.pridalio.android.gamebase.base.util

class Version(
    input: String = "0"
) {
    private val major: VersionPart
    private val minor: VersionPart
    private val patch: VersionPart
    private val preRelease: VersionPart
    private val buildMetadata: VersionPart

    init {
        // Every group is optional, so find always matches. "1.2.3-beta-7" gives 1, 2, 3, beta, 7.
        // drop(1) removes the whole-match entry.
        val groups = Regex("(\\d*)[.]?(\\d*)[.]?(\\d*)[-]?(\\w+)?[-]?(\\w+)?")
            .find(input)
            ?.groupValues
            ?.drop(1)

        // Groups that are absent or empty, such as patch in "1.2", become "0".
        this.major = VersionPart(groups, 0)
        this.minor = VersionPart(groups, 1)
        this.patch = VersionPart(groups, 2)
        this.preRelease = VersionPart(groups, 3)
        this.buildMetadata = VersionPart(groups, 4)
    }

    /**
     * Returns only -1, 0 or 1, which lets callers write a < b between versions.
     */
    operator fun compareTo(target: Version): Int {
        val compareTargets = listOf(
            Pair(this.major, target.major),
            Pair(this.minor, target.minor),
            Pair(this.patch, target.patch),
            Pair(this.preRelease, target.preRelease),
            Pair(this.buildMetadata, target.buildMetadata)
        )
        return compareParts(compareTargets, 0)
    }

    /**
     * Walks the pairs in order. For 1.10.0 against 1.9.5, minor 10 > 9 numerically, so the result
     * is 1 without looking at patch.
     */
    private fun compareParts(compareTargets: List<Pair<VersionPart, VersionPart>>, index: Int): Int {
        val (origin, target) = compareTargets[index]
        if (origin < target) { return -1 }
        if (origin > target) { return 1 }
        val nextIndex = index + 1
        if (nextIndex >= compareTargets.size) { return 0 }
        return compareParts(compareTargets, nextIndex)
    }

    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Version -> {
                this.major == other.major
                        && this.minor == other.minor
                        && this.patch == other.patch
                        && this.preRelease == other.preRelease
                        && this.buildMetadata == other.buildMetadata
            }
            else -> { false }
        }
    }

    /**
     * Combines the same five strings that equals compares, so equal versions hash alike.
     */
    override fun hashCode(): Int {
        var result = major.hashCode()
        result = 31 * result + minor.hashCode()
        result = 31 * result + patch.hashCode()
        result = 31 * result + preRelease.hashCode()
        result = 31 * result + buildMetadata.hashCode()
        return result
    }

    private class VersionPart {
        val value: String

        constructor(value: String = "0") {
            this.value = value
        }

        constructor(components: Array<String>?, index: Int) {
            // A null list, an index out of range or an empty string all give "0".
            this.value = components?.getOrNull(index).takeIf { !it.isNullOrEmpty() } ?: "0"
        }

        constructor(components: List<String>?, index: Int) : this(components?.toTypedArray(), index)

        companion object {
            private fun compare(origin: VersionPart, target: VersionPart): Int {
                // toIntOrNull gives null for text and for digits beyond Int range, so such parts
                // compare as text.
                val originInt = origin.value.toIntOrNull()
                val targetInt = target.value.toIntOrNull()

                // Numbers compare as integers, and a number outranks text. So 1.0.0 (pre-release
                // "0") is greater than 1.0.0-beta. Two text parts compare case-sensitively, so
                // "alpha" < "beta".
                return if (originInt != null && targetInt != null) {
                    originInt.compareTo(targetInt)
                } else if (originInt != null && targetInt == null) {
                    1
                } else if (originInt == null && targetInt != null) {
                    -1
                } else {
                    origin.value.compareTo(target.value)
                }
            }
        }

        operator fun compareTo(target: VersionPart): Int {
            return compare(this, target)
        }

        override fun equals(other: Any?): Boolean {
            return when (other) {
                is VersionPart -> value == other.value
                else -> false
            }
        }

        override fun hashCode(): Int {
            return value.hashCode()
        }
    }
}
