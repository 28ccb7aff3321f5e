/*
 * Empty base type for request bodies; it declares no fields.
 */
package com.garreno.readability.infra.apiservices.basemodel;

public class BaseRequestModel {
}
