/*
 * Serializable type that declares no fields or methods.
 */
package com.garreno.readability.infra.apiservices.basemodel;

import java.io.Serializable;

public class DummyObject implements Serializable {
}
