/*
 * Groups a device's id, secret and push key in one immutable object.
 */
package alneto.chatcraft.remote

class Credentials(val deviceId: String, val deviceSecret: String, val pushKey: String)
