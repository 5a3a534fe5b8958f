/*
 * Declares the protocol version as a compile-time constant, currently 1.
 */
package alneto.chatcraft.remote

const val PROTOCOL_VERSION = 1
