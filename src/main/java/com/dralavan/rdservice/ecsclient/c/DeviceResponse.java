package com.dralavan.rdservice.ecsclient.c;

/**
 * The sensor's answer to a command.
 */
public class DeviceResponse {
}
