package com.garreno.readability.core.data.models.requestmodels

/** Both fields are transient, so they are left out of JSON serialization. */
class GetReaderListRequestModel(@Transient var userId: Long, @Transient var chId: Long)
