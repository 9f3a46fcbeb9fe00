/*
 * Holds a title, description, type and url, with tm minutes stored as seconds.
 */
package ru.brivatec.areg

class btinfo(tt:String, d: String, tm: String, tp: String, u: String) {
    var title: String = tt
    var descr: String = d
    var tmr: Int = tm.toInt()*60
    var typ: String = tp
    var url: String = u
}
