/*
 * Declares an empty class with no members or body, and none of the other code here refers to it.
 */
package com.garreno.readability.core.data.model

class `BookChapterModel$$ExternalSyntheticBackport0`
