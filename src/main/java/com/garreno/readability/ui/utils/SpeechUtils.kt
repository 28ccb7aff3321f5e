/*
 * Compares a word the reader spoke with the word it should match, and derives speech settings from
 * stored preferences. checkWordsSimilarex returns a MatchType by trying an exact match, then
 * looser checks from two private helpers. getPlaybackSpeed and getMaxWrongTries read values
 * through PrefsConfig and turn them into a speed within range and a limit on wrong tries.
 */
package com.garreno.readability.ui.utils

import com.garreno.readability.infra.preferences.PrefsConfig
import com.garreno.readability.stt.model.MatchType
import com.garreno.readability.ui.speechhealper.Similarex

object SpeechUtils {
    /**
     * Branches are tried in order, so the first that holds decides. A case-insensitive exact match
     * gives MATCHED. Under LOOSE, a spoken word ending in '-' has all its hyphens removed, so
     * "read-" against "read" gives INCOMPLETE_MATCH, and so does a LOOSE prefix match. Any numeric
     * written word counts as MATCHED whatever was spoken.
     */
    fun checkWordsSimilarex(spokenWord:String,writtenWord:String,matchType:Similarex.CloseMatch): MatchType {
        return when {
            spokenWord.equals(writtenWord,true) -> {
                    MatchType.MATCHED
                }
            (if (matchType==Similarex.CloseMatch.LOOSE && spokenWord.last()=='-') spokenWord.replace("-","")
            else spokenWord).equals(writtenWord,true) -> MatchType.INCOMPLETE_MATCH

            matchType==Similarex.CloseMatch.LOOSE&&areWordsStartMatching(spokenWord,writtenWord)->{
                MatchType.INCOMPLETE_MATCH
            }

            isBigNumber(writtenWord)->MatchType.MATCHED
            else -> {
                    MatchType.NOT_MATCHED
                }
           }
    }

    private fun isBigNumber(writtenWord: String): Boolean {
        // Accepts an optional minus sign, digits and an optional decimal part: "12", "-5" and
        // "3.5" pass, but a single digit such as "7" fails the length check.
        return writtenWord.matches("-?\\d+(\\.\\d+)?".toRegex())&&writtenWord.length>1
    }

    // Loose prefix match, only for written words of five or more characters
    // whose length is within a factor of two of the spoken word.
    private fun areWordsStartMatching(spokenWord: String,writtenWord:String): Boolean {
        val spokenWordCount=spokenWord.length
        val writtenWordCount=writtenWord.length
        var countLooseMatch=false
       if(writtenWord.length<5){
            countLooseMatch=false
       }else{
           if(spokenWordCount>writtenWordCount) {
               if (writtenWordCount * 2 >= spokenWordCount) {
                   // Spoken word is longer: "readings" (8) against "reading" (7) passes 7*2 >= 8,
                   // takes "read", the first 8/2 characters of the written word, and finds it in
                   // the spoken word.
                   if(spokenWord.contains(writtenWord.substring(0,spokenWordCount / 2),true)) {
                       countLooseMatch = true
                   }
               }
           } else if(spokenWordCount * 2 >= writtenWordCount && writtenWord.contains(spokenWord.substring(0,writtenWordCount / 2),true)) {
               countLooseMatch = true
           }

       }
        return countLooseMatch
    }

    fun getPlaybackSpeed(readingMode:Int,childId:Long):Float {
        // Stored separately for each child id; a missing value falls back to the mode's default.
        val savedSpeed:Float? =PrefsConfig.getObject("ttsPlaybackSpeed" + childId) as Float?
        val defaultValue=if (readingMode==2) 0.70f else 0.95f
        var playBackSpeed:Float = savedSpeed ?: defaultValue
        val LowerSpeed=if(readingMode==2) 0.5f else 0.75f
        val UpperSpeed=if(readingMode==2) 1.25f else 1.50f
        // A saved speed outside the mode's range is dropped, so 1.4 in mode 2 (range 0.5 to 1.25)
        // returns 0.70.
        if (playBackSpeed < LowerSpeed || playBackSpeed > UpperSpeed)playBackSpeed = defaultValue
        return playBackSpeed
    }

    fun getMaxWrongTries(advancedMode:Boolean):Int{
        // The timeout is divided into whole seconds: 9000 gives 9, so advanced mode allows 8 tries
        // and normal mode 6, while anything under 7 seconds gives the fixed 4 or 2.
        val timeoutValue = PrefsConfig.getAudioTimeoutValue(PrefsConfig.getLong("SelectedKidId").toInt())/1000
        val maxAllowed:Int=if (advancedMode) 4 else 2
        return if (timeoutValue >= 7) {
            if (advancedMode) timeoutValue - 1 else timeoutValue - 3
        } else {
            maxAllowed
        }
    }
}
