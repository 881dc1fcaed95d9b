package com.evravex.spconnect3;

import c.b.e;

import java.io.IOException;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

public final class NtlmCredentials implements NTLMEngine
{
	@Override
	public String generateType1Msg(String domain, String workstation)
	{
		// Builds the first handshake message and returns it encoded.
		c.b.c_2 message = new c.b.c_2(-1610055676, domain, workstation);
		return c.d.a_2.a(message.g());
	}

	@Override
	public String generateType3Msg(String username, String password, String domain, String workstation, String challenge)
		throws NTLMEngineException
	{
		c.b.d_2 challengeMsg = null;
		try {
			// A challenge that cannot be decoded is reported as an NTLMEngineException.
			challengeMsg = new c.b.d_2(c.d.a_2.a(challenge));
		} catch (IOException ex) {
			throw new NTLMEngineException("Invalid NTLM type 2 message", ex);
		}

		// Clears bits 16 and 17 (0x30000) of the challenge flags before building the response.
		int flags = challengeMsg.a() & ~0x30000;
		e responseMsg = new e(challengeMsg, password, domain, username, workstation, flags);
		return c.d.a_2.a(responseMsg.j());
	}
}
