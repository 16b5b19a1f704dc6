package com.dralavan.rdservice.ecsclient.managementclient;

import com.google.api.client.json.webtoken.JsonWebSignature;

/**
 * The payload of the attestation JWS.
 */
public class AttestationStatement extends JsonWebSignature.Payload {
}
