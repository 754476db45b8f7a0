/*
 * Keeps the paired set in whatever store the load and save lambdas back, reading it fresh on every
 * call instead of caching it. add hashes a token and appends an entry, find hashes a presented
 * token and matches it against list(), and forget and forgetAll rewrite the set. The synchronized
 * methods keep one instance's load-modify-save steps from interleaving.
 */
package com.velvator.galaxylink

import java.security.MessageDigest

/**
 * Stores SHA-256 hashes of paired headsets' tokens as "hash|name" entries; raw
 * tokens are never retained. Entries with a malformed hash field are skipped.
 */
class PairedDevices(private val load: () -> Set<String>, private val save: (Set<String>) -> Unit) {

    /**
     * tokenHash holds the 64 lowercase hex characters made by hash(); name may be empty.
     */
    data class Device(val name: String, val tokenHash: String)

    fun list(): List<Device> = load().mapNotNull { entry ->
        val hash = entry.substringBefore('|')
        // Skip entries whose hash field isn't 64 characters long.
        if (hash.length != 64) return@mapNotNull null
        // The empty default gives an entry without a '|' an empty name rather than the whole
        // entry.
        Device(entry.substringAfter('|', ""), hash)
    }

    /** Which paired device owns this token, if any. Constant-time compare. */
    @Synchronized
    fun find(token: ByteArray): Device? {
        // A token of the wrong length is rejected before hashing, so it never matches.
        if (token.size != TOKEN_BYTES) return null
        val candidate = hash(token)
        // When two entries share a hash, the first listed one wins.
        return list().firstOrNull { MessageDigest.isEqual(it.tokenHash.toByteArray(), candidate.toByteArray()) }
    }

    @Synchronized
    fun add(name: String, token: ByteArray) {
        // A wrong length throws IllegalArgumentException here, whereas find returns null.
        require(token.size == TOKEN_BYTES)
        // Strip the delimiter so the name can't spoof the hash field, and bound
        // its size: a custom device name is untrusted input.
        val safe = name.replace('|', ' ').take(MAX_NAME)
        // Adding the same token and name again leaves the set unchanged; a new name adds a second
        // entry with the same hash.
        save(load() + "${hash(token)}|$safe")
    }

    @Synchronized
    fun forget(tokenHash: String) =
        save(load().filterNot { it.substringBefore('|') == tokenHash }.toSet())

    @Synchronized
    fun forgetAll() = save(emptySet())

    companion object {
        const val TOKEN_BYTES = 32
        const val MAX_NAME = 64
        // Two hex digits per byte: 32 bytes give 64 characters, matching the length check in
        // list().
        fun hash(token: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(token).joinToString("") { "%02x".format(it) }
    }
}
