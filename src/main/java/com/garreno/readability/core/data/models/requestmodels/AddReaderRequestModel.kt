package com.garreno.readability.core.data.models.requestmodels

import com.garreno.readability.infra.apiservices.basemodel.BaseRequestModel
import com.google.gson.annotations.SerializedName
import java.util.TimeZone

/**
 * The request model for adding a new reader.
 * Extends BaseRequestModel and contains all necessary information for creating a reader profile.
 *
 * @property pid The parent ID of the reader
 * @property chid The child ID of the reader
 * @property firstname The first name of the reader
 * @property lastname The last name of the reader
 * @property age The age of the reader
 * @property grade The grade level of the reader
 * @property excludedays The days to exclude from reading
 * @property level The reading level of the reader
 * @property school The school the reader attends
 * @property imageid The ID of the reader's profile image
 * @property comprehension Flag indicating if comprehension check is enabled
 * @property readnotify Flag indicating if reading notifications are enabled (default: false)
 * @property readtime The time for reading sessions (default: empty string)
 * @property timezone The timezone of the reader (default: device's default timezone)
 * @property phoneNumber The phone number of the reader (default: empty string)
 * @property speakingmode The speaking mode of the reader (default: 0)
 * @property aiStrictness The AI strictness level (default: null)
 */
class AddReaderRequestModel(
    var pid: Long?,
    var chid: Long?,
    var firstname: String?,
    var lastname: String?,
    var age: String?,
    var grade: String?,
    var excludedays: String?,
    var level: String?,
    var school: String?,
    var imageid: Long?,
    var mpd: String?,
    var comprehension: Boolean,
    var readnotify: Boolean = false,
    var readtime: String = "",
    var timezone: String? = TimeZone.getDefault().displayName,

    /**
     * The phone number of the reader.
     * Serialized as "phoneno" in JSON.
     */
    @SerializedName("phoneno")
    var phoneNumber: String? = "",

    var speakingmode: Int = 0,
    var aiStrictness: String? = null
) : BaseRequestModel()
