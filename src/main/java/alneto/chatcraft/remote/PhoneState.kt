package alneto.chatcraft.remote

/** Phone connection state. */
enum class PhoneState { CONNECTING, AGENT_OFFLINE, AUTHED, CLOSED }
