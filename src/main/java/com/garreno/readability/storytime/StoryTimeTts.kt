/*
 * Declares an empty class with no members and no behaviour.
 */
package com.garreno.readability.storytime

class StoryTimeTts
