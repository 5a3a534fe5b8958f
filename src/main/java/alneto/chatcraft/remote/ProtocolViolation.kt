package alneto.chatcraft.remote

/** The peer broke the wire protocol: a bad frame or message. Closes the channel. */
class ProtocolViolation(message: String) : Exception(message)
