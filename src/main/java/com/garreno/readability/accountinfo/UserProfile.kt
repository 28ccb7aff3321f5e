/*
 * Wraps a UserProfileModel in its data field, matching a JSON body keyed "data".
 */
package com.garreno.readability.accountinfo

import java.io.Serializable

data class UserProfile(val data: UserProfileModel) : Serializable
