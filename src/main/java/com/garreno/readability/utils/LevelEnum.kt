/*
 * Lists reading levels by numeric code and label. Pre-k has code 51 but is declared first, so it
 * leads the name list. An unknown code yields the bare label "Level ".
 */
package com.garreno.readability.utils

enum class LevelEnum(private val code: Int, private val levelText: String) {
  LEVEL_PRE_K(51, "Level Pre-k"),
  LEVEL_K(0, "Level K"),
  LEVEL_1(1, "Level 1"),
  LEVEL_2(2, "Level 2"),
  LEVEL_3(3, "Level 3"),
  LEVEL_4(4, "Level 4"),
  LEVEL_5(5, "Level 5");

  fun getLevelNameByCode(code: Int): String {
    for (entry in values()) {
      if (entry.code == code) {
        return entry.levelText
      }
    }
    return "Level "
  }

  fun getLevelsName(): List<String> {
    val levelsName = mutableListOf<String>()
    values().forEach {
      levelsName.add(it.levelText)
    }
    return levelsName
  }
}
