package m.mifan.acase.mstart

/**
 * The protocol compat (new-firmware) cameras get: the same wire format, spoken to the same
 * address as the protocol it replaces.
 */
class MSSProtocol(protocol: MsProtocol) : MsProtocol(protocol.ip)
