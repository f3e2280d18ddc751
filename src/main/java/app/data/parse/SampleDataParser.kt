/*
 * Parses a line-based text dump into SampleData objects. A line starting with "SampleData" opens a
 * record and fills its scalar fields by regex. Lines prefixed "RWL : ", "RRI : " and "ECG : " fill
 * integer arrays. A "XYZ : " line marks that the following line holds accelerometer triples, and
 * reading that line closes the record and appends it to the list. The locals are not reset between
 * records, so a field absent from one record keeps the value from the previous one.
 */
package app.data.parse

import android.text.TextUtils
import com.brirotro.sdk.model.Motion
import com.brirotro.sdk.model.SampleData
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.regex.Pattern

class SampleDataParser {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun parse(inputStream: InputStream): ArrayList<SampleData>? {
            val sampleDataList = ArrayList<SampleData>()

            // True from a SampleData header until the accelerometer line that closes the record;
            // lines outside that span are ignored.
            var dateS = false
            var time : Long? = null
            var date : String? = null
            var leadOn : Boolean? = null
            var flash : Boolean? = null
            var HR : Int? = null
            var RR : Float? = null
            var activity : Boolean? = null
            var magnification : Int? = null

            var rwl : IntArray? = null
            var rri : IntArray? = null
            var ecg : IntArray? = null
            var acc : Array<Motion>? = null
            // Set by the "XYZ : " line so that only the next line is read as accelerometer data.
            var accS = false

            val rd = BufferedReader(InputStreamReader(inputStream))
            rd.forEachLine {
                if (!TextUtils.isEmpty(it)) {
                    if (it.startsWith("SampleData")) {
                        dateS = true
                        // Fields must appear in this order; e.g. "time=5, date=d, leadOn=true,
                        // flash=false, HR=72, RR=0.8, activity=false, magnification=2" yields time
                        // 5, HR 72, RR 0.8. If the line does not match, the record stays open but
                        // keeps the earlier values.
                        val dataSplit = "time=(\\d+), date=(.+), leadOn=(.+), flash=(.+), HR=(\\d+), RR=(.+), activity=(.+), magnification=(\\d+)"
                        val p = Pattern.compile(dataSplit)
                        val m = p.matcher(it)
                        if (m.find()) {
                            time = m.group(1).toLong()
                            date = m.group(2)
                            // toBoolean gives true only for "true" in any letter case; every other
                            // text becomes false.
                            leadOn = m.group(3).toBoolean()
                            flash = m.group(4).toBoolean()
                            HR = m.group(5).toInt()
                            RR = m.group(6).toFloat()
                            activity = m.group(7).toBoolean()
                            magnification = m.group(8).toInt()
                        }
                    }
                    if (dateS) {
                        if (it.startsWith("RWL : ")) {
                            val begin = it.indexOf("RWL : ") + "RWL : ".length
                            // "RWL : 3, 10" gives [3, 10]; trim tolerates extra spaces, but an
                            // empty list after the prefix throws on toInt("").
                            val data = it.subSequence(begin, it.length).split(", ")
                            val s = ArrayList<Int>()
                            data.forEach {
                                s.add(it.trim().toInt())
                            }
                            rwl = s.toIntArray()
                        }
                        if (it.startsWith("RRI : ")) {
                            val begin = it.indexOf("RRI : ") + "RRI : ".length
                            val data = it.subSequence(begin, it.length).split(", ")
                            val s = ArrayList<Int>()
                            data.forEach {
                                s.add(it.trim().toInt())
                            }
                            rri = s.toIntArray()
                        }
                        if (it.startsWith("ECG : ")) {
                            val begin = it.indexOf("ECG : ") + "ECG : ".length
                            val data = it.subSequence(begin, it.length).split(", ")
                            val s = ArrayList<Int>()
                            data.forEach {
                                s.add(it.trim().toInt())
                            }
                            ecg = s.toIntArray()
                        }
                        // Checked before the "XYZ : " test below, so the flag set on the XYZ line
                        // acts only on the line after it.
                        if (accS) {
                            accS = false
                            // "1 2 3, 4 5 6" gives two Motions, (1,2,3) and (4,5,6); a group with
                            // fewer than three numbers throws IndexOutOfBoundsException.
                            val data = it.split(", ")
                            acc = arrayOf<Motion>()
                            data.forEach {
                                val values = it.trim().split(" ").map { it.trim().toInt() }
                                acc = acc!!.plus(Motion(values[0], values[1], values[2]))
                            }
                            // Closes the record; array lines that follow are ignored until the
                            // next SampleData header.
                            dateS = false
                            SampleData().apply {
                                putData<Long>("time", time)
                                putData<Boolean>("leadOn", leadOn)
                                putData<Boolean>("flash", flash)
                                putData<Boolean>("activity", activity)
                                putData<Int>("magnification", magnification)
                                putData<IntArray>("ecg", ecg)
                                putData<Array<Motion>>("acc", acc)
                                putData<IntArray>("rri", rri)
                                putData<IntArray>("rwl", rwl)
                                putData<Float>("RR", RR)
                                putData<Int>("HR", HR)
                                sampleDataList.add(this)
                            }
                        }
                        // The XYZ line itself carries no data; it only arms accS.
                        if (it.startsWith("XYZ : ")) {
                            accS = true
                        }
                    }
                }
            }

            return sampleDataList
        }
    }
}
