package com.dralavan.rdservice.ecsclient.json;

/**
 * The errors object of a telemetry answer.
 */
public class Errors__ {
}
