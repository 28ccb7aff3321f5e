/*
 * Turns text into tokens, sentences, SSML and display strings. getWrongWords finds words wrapped
 * in triple braces or brackets by way of parseWrongWords and parseWords. The three sentence
 * splitters share one regex. The rest split referrer strings, format dates and numbers, and map
 * grades to labels.
 */
package com.garreno.readability.ui.utils

import com.garreno.readability.stt.model.Word
import com.ibm.icu.text.RuleBasedNumberFormat
import java.util.Locale
import java.util.regex.Pattern

object StringFormatUtil {

    private fun parseWrongWords(text: String): List<String> {
        val result: MutableList<String> = mutableListOf()
        // Captures content between runs of '{' or '[' and runs of ']' or '}', then splits it into
        // words.
        val re = Pattern.compile("[{\\[]+(.*?)[]}]+")
        val m = re.matcher(text)
        while (m.find()) {
            if (m.group().contains("[")) {
                result.addAll(parseWords(m.group().replace("[", "").replace("]", ""), false))
            } else {
                result.addAll(parseWords(m.group().replace("{", "").replace("}", ""), false))
            }
        }

       return result
    }

    internal fun getWrongWords(text: String):List<Pair<Word,Boolean>> {
        val words = parseWrongWords(text)
        val wordsObject = arrayListOf<Pair<Word,Boolean>>()

        var tempString = text

        for (word in words) {
            // Only triple markers are found; a word with no triple marker adds no entry, and
            // braces win when both forms exist.
            val index1 = tempString.indexOf("{{{$word}}}")
            val index2 = tempString.indexOf("[[[$word]]]")
            if (index1 >= 0 || index2>=0) {
                val overridingWord=index2>=0
                if (index1 >= 0) {
                    wordsObject.add(Pair(Word(text = word, startIndex = tempString.indexOf("{{{$word}}}")),false))
                    // Unwrapping each marker after it is used makes later indexes count from text
                    // with earlier markers removed: "I {{{saw}}} a [[[cat]]]" gives saw at 2
                    // (false) and cat at 8 (true).
                    tempString = tempString.replaceFirst("{{{$word}}}", word)
                } else {
                    wordsObject.add(Pair(Word(text = word, startIndex = tempString.indexOf("[[[$word]]]")),overridingWord))
                    tempString = tempString.replaceFirst("[[[$word]]]", word)
                }
            }
        }

        return wordsObject
    }

    fun parseWords(text: String, toLowerCase: Boolean=false): List<String> {
        val results: MutableList<String> = mutableListOf()
        // Numbers may hold commas and dots, and words may be joined by an apostrophe, a curly
        // apostrophe, an underscore or a hyphen: "don't stop-it 1,000." gives don't, stop-it and
        // 1,000.
        val regex = Pattern.compile("\\b\\d[\\d,.]*\\b|[\\w_]+(?:['’_-][\\w_]+)*")

        val matcher = regex.matcher(text)
        while (matcher.find()) {
            if (toLowerCase) results.add(matcher.group().lowercase(Locale.getDefault())) else results.add(
                matcher.group()
            )
        }
        return results
    }
    fun parseWordsFromKeen(text: String, toLowerCase: Boolean=false): List<String> {
        val results: MutableList<String> = mutableListOf()
        // The hyphen in the first class keeps runs of hyphens inside a token, so "a--b" stays one
        // token where parseWords gives "a" and "b".
        val regex = Pattern.compile("\\b\\d[\\d,.]*\\b|[\\w_-]+(?:['’_-][\\w_]+)*")

        val matcher = regex.matcher(text)
        while (matcher.find()) {
            if (toLowerCase) results.add(matcher.group().lowercase(Locale.getDefault())) else results.add(
                matcher.group()
            )
        }
        return results
    }

    internal fun shouldIgnoreCharacter(char: Char): Boolean {
        return char == ' ' || char == ',' || char == '"'
    }

    fun convertToSsml(text:String): String {
        var ssmlText =""
        var previousMark ="<mark name=\"0\" /> "
        var word="";
        var markIndex=0
        word+=previousMark;
        // Mark 0 comes first and each space gets the next mark just before it, so "hi you" becomes
        // "<speak> <mark name="0" /> hi<mark name="1" /> you</speak>".
        for (char in text){
            if (char ==' '){
                markIndex++
                word+="<mark name=\"$markIndex\" />"
            }
            word+= when (char) {
                '&' -> "&amp;"
                '<' -> "&lt;"
                '>' -> "&gt;"
                else -> char.toString()
            }
        }
        ssmlText = "<speak> $word</speak>"




        return ssmlText
    }

    internal fun parseSentence(text: String): ArrayList<String> {
        val list=ArrayList<String>(0)
        // A terminator ends a sentence only when whitespace or the end of the text follows it,
        // after an optional quote, so "Hi there. It is 3.5 m!" splits into "Hi there." and "It is
        // 3.5 m!".
        val regex = Pattern.compile(
            "[^.!?\\s][^.!?]*(?:[.!?](?!['\"]?\\s|$)[^.!?]*)*[.!?]?['\"]?(?=\\s|$)", Pattern.MULTILINE
        or Pattern.COMMENTS)
        val matcher = regex.matcher(text)
        while (matcher.find()){
        list.add(matcher.group().trim())
        }
        return list
    }

    internal fun parseSentencesAndClean(text: String): ArrayList<String> {
        val list=ArrayList<String>(0)
        val regex = Pattern.compile(
            "[^.!?\\s][^.!?]*(?:[.!?](?!['\"]?\\s|$)[^.!?]*)*[.!?]?['\"]?(?=\\s|$)", Pattern.MULTILINE
                    or Pattern.COMMENTS)
        val matcher = regex.matcher(text)
        while (matcher.find()){
            // Uses the same splitting, but cleanPunctuations drops the terminators and other
            // punctuation.
            val s=matcher.group().cleanPunctuations()
        list.add(s)
        }
        return list
    }

    internal fun parseSentenceEpub(text: String): ArrayList<String> {
        val list=ArrayList<String>(0)
        // Also treats a right curly double quote as a closing quote.
        val regex = Pattern.compile(
            "[^.!?\\s][^.!?]*(?:[.!?](?!['\"”]?\\s|$)[^.!?]*)*[.!?]?['\"”]?(?=\\s|$)", Pattern.MULTILINE
                    or Pattern.COMMENTS)
        val matcher = regex.matcher(text)
        while (matcher.find()){
            val s=matcher.group().trim()
            list.add(s)
        }
        return list
    }

    internal fun getCid(referrer:String):String{
        val byPass="campaign-name"
        // substringAfter and substringBefore return the whole referrer when the marker is absent.
        return referrer.substringAfter(byPass)
    }

    internal fun getSid(referrer: String): String {
        val byPass="campaign-name"
        return referrer.substringBefore(byPass)
    }

    internal fun getCampaignId(referrer: String): String {
        val byPass="utm_campaign"
        return referrer.substringAfter(byPass)
    }

    internal fun getSourceId(referrer: String): String {
        var sId=""
        val re = Pattern.compile("utm_source(.*?)utm_medium", Pattern.DOTALL)
        val m = re.matcher(referrer)
        // The match keeps both "utm_source" and "utm_medium"; with no match the result is empty.
        if (m.find()) sId=m.group()
        return sId
    }

    internal fun getMonth(month: String):String{
        var monthName=""
        // Only two-digit, zero-padded months map to names, so "1" gives "".
        monthName=when(month){
            "01"->"January"
            "02"->"February"
            "03"->"March"
            "04"->"April"
            "05"->"May"
            "06"->"June"
            "07"->"July"
            "08"->"August"
            "09"->"September"
            "10"->"October"
            "11"->"November"
            "12"->"December"
            else -> ""
        }
        return monthName
    }


    internal fun getPrettyDateFromString(date: String):String{
        val splitDate: List<String> = date.split("/")
        // Needs at least three slash-separated parts: the first is a month number, and the other
        // two are copied as they are.
        val pDate = getMonth(splitDate[0]) + " "+ splitDate[1]+", "+splitDate[2]
        return pDate
    }

    internal fun parseComprehensionValue(compValue:String):Pair<String,String> {
        val valCount = compValue.substringBefore('/')
        val valSize=compValue.substringAfter('/')
        // "3/5" gives ("3","5"); without a slash both parts are the whole string.
        return Pair(valCount,valSize)
    }

    internal fun formatNumberToString(number: Int): String{
        val rl = RuleBasedNumberFormat(Locale("en", "US"), RuleBasedNumberFormat.SPELLOUT)
        // ICU spellout, so 21 gives "twenty-one".
        val formatNumber: String =rl.format(number.toLong())
        return formatNumber
    }



    fun parseReaderGrade(grade: Int?):String{
        var readerGrade=""
         // Both null and 51 map to "Pre K".
         readerGrade =when(grade){
            null->"Pre K"
            51 -> "Pre K"
            0 -> "K"
            else -> grade.toString()
        }
        return readerGrade
    }
}
