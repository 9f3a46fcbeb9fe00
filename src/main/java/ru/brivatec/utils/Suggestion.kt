/*
 * Holds mutable string fields for one suggestion; clear() restores every field to its initial
 * value so an instance can be reused.
 */
package ru.brivatec.utils

class Suggestion{
    var addr:String = "";
    var region:String = "";
    var city:String = "";
    var place:String = "";
    var point:String = "";
    var full: String = "";
    var ish: String = "0";
    var istarget: String = "0";
    fun clear(){
        full = "";
        addr = "";
        region = "";
        city = "";
        place = "";
        point = "";
        // Unlike the other fields, ish and istarget reset to "0", matching their declared
        // defaults.
        ish = "0";
        istarget = "0"
    }
}
