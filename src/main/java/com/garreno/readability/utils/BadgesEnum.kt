/*
 * Defines twelve badges with codes 1 to 12, each with a display name and unlocked, locked and
 * high-quality icon resources. The lookup helpers are instance methods that scan every entry, so
 * the result does not depend on which badge they are called on.
 */
package com.garreno.readability.utils

import com.garreno.readability.R

enum class BadgesEnum(
  private val code: Int,
  private val levelText: String,
  private val unlockedIconRes: Int,
  private val lockedIconRes: Int,
  private val hqIconRes: Int,
) {
  STUDENT(
    1, "Student", R.drawable.ic_student, R.drawable.ic_student_locked,
    R.drawable.ic_hq_student
  ),
  CHEF(
    2, "Chef", R.drawable.ic_chef, R.drawable.ic_chef_locked,
    R.drawable.ic_hq_chef
  ),
  FIREFIGHTER(
    3, "Firefighter", R.drawable.ic_firefighter,
    R.drawable.ic_firefighter_locked,
    R.drawable.ic_hq_firefighter
  ),
  TEACHER(
    4, "Teacher", R.drawable.ic_teacher, R.drawable.ic_teacher_locked,
    R.drawable.ic_hq_teacher
  ),
  SCIENTIST(
    5, "Scientist", R.drawable.ic_scientist, R.drawable.ic_scientist_locked,
    R.drawable.ic_hq_scientist
  ),
  ATHLETE(
    6, "Athlete", R.drawable.ic_athlete, R.drawable.ic_athlete_locked,
    R.drawable.ic_hq_athlete
  ),
  ZOOKEEPER(
    7, "Zookeeper", R.drawable.ic_zookeeper, R.drawable.ic_zookeeper_locked,
    R.drawable.ic_hq_zookeeper
  ),
  BUILDER(
    8, "Builder", R.drawable.ic_worker, R.drawable.ic_worker_locked,
    R.drawable.ic_hq_worker
  ),
  SINGER(
    9, "Singer", R.drawable.ic_singer, R.drawable.ic_singer_locked,
    R.drawable.ic_hq_singer
  ),
  DOCTOR(
    10, "Doctor", R.drawable.ic_doctor, R.drawable.ic_doctor_locked,
    R.drawable.ic_hq_doctor
  ),
  ARTIST(
    11, "Artist", R.drawable.ic_artist, R.drawable.ic_artist_locked,
    R.drawable.ic_hq_artist
  ),
  ASTRONAUT(
    12, "Astronaut", R.drawable.ic_astronaut, R.drawable.ic_astronaut_locked,
    R.drawable.ic_hq_astronaut
  );

  /**
   * Returns null when no badge has the code.
   */
  fun getLevelNameByCode(code: Int): String? {
    for (badge in values()) {
      if (badge.code == code) {
        return badge.levelText
      }
    }
    return null
  }

  /**
   * A null or unknown code, such as 13, falls back to the Student unlocked icon.
   */
  fun getBadgeIconByCode(code: Int?): Int {
    for (badge in values()) {
      val value = badge.code
      if (code != null && value == code) return badge.unlockedIconRes
    }
    return STUDENT.getUnlockedIcon()
  }

  /**
   * Uses the same lookup for the high-quality icon and also falls back to Student.
   */
  fun getHqBadgeIconByCode(code: Int?): Int {
    for (badge in values()) {
      val value = badge.code
      if (code != null && value == code) {
        return badge.hqIconRes
      }
    }
    return STUDENT.hqIconRes
  }

  /**
   * This list and the code list both follow declaration order, so the same index refers to the
   * same badge in each.
   */
  fun getBadgesName(): List<String> {
    val levelsName = mutableListOf<String>()
    values().forEach {
      levelsName.add(it.levelText)
    }
    return levelsName
  }

  fun getBadgesCode(): List<Int> {
    val levelsName = mutableListOf<Int>()
    values().forEach {
      levelsName.add(it.code)
    }
    return levelsName
  }

  fun getLockedIcon(): Int {
    return lockedIconRes
  }

  fun getUnlockedIcon(): Int {
    return unlockedIconRes
  }

  fun getBadgeName(): String {
    return levelText
  }
}
