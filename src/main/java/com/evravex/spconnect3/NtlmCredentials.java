/*
 * Implements Apache HttpClient's NTLM engine with jCIFS. The type 1 message is built from domain
 * and workstation with a fixed flag set, and the type 3 message answers the server's type 2
 * challenge. All messages are exchanged base64 encoded.
 */
package com.evravex.spconnect3;

import jcifs.ntlmssp.Type3Message;

import java.io.IOException;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public final class NtlmCredentials implements NTLMEngine
{
	@Override
	public String generateType1Msg(String domain, String workstation)
	{
		jcifs.ntlmssp.Type1Message message = new jcifs.ntlmssp.Type1Message(-1610055676, domain, workstation);
		return jcifs.util.Base64.encode(message.toByteArray());
	}

	@Override
	public String generateType3Msg(String username, String password, String domain, String workstation, String challenge)
		throws NTLMEngineException
	{
		jcifs.ntlmssp.Type2Message challengeMsg = null;
		try {
			challengeMsg = new jcifs.ntlmssp.Type2Message(jcifs.util.Base64.decode(challenge));
		} catch (IOException ex) {
			// A challenge that cannot be decoded is reported as an NTLMEngineException that wraps
			// the IOException.
			throw new NTLMEngineException("Invalid NTLM type 2 message", ex);
		}

		// Keeps the server's flags but clears the bits in mask 0x30000 before the response is
		// built.
		int flags = challengeMsg.getFlags() & ~0x30000;
		Type3Message responseMsg = new Type3Message(challengeMsg, password, domain, username, workstation, flags);
		return jcifs.util.Base64.encode(responseMsg.toByteArray());
	}
}
