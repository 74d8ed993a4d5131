// Stand-in for the host's RPC types.
package fleet.rpc.core

class Blob(val value: ByteArray)

/** Names a remote API; the API's companion object is its descriptor. */
interface RemoteApiDescriptor<A : Any>
