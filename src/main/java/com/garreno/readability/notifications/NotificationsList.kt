package com.garreno.readability.notifications

import java.util.ArrayList

/**
 * Defaults to an empty list with zero initial capacity.
 */
data class NotificationsList(var list: ArrayList<NotificationModel> = ArrayList(0))
