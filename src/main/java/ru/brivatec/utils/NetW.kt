/*
 * Builds HTTP requests to the app's server from vararg strings of the form "name=value", sends
 * them with Fuel and returns the response text. The parameter builders turn those strings into a
 * pair list or a map and always add app_ver and app_token from TApplication. Exec sends the
 * parameters as pairs, ExecJson sends them as a Gson JSON body, and ExecJF sends a multipart POST
 * with files. Each of the three returns "ERR" on a failed request or an empty body, and "" if an
 * exception is thrown. The getReq wrappers run them on Dispatchers.Default.
 */
package ru.brivatec.utils

import android.util.Log
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.brivatec.TApplication

object NetW {
    /**
     * Keeps the caller's order, skips null items and appends the two app pairs last. Example:
     * ("login", "post", "id=5") gives ("login",""), ("post",""), ("id","5"), then app_ver and
     * app_token.
     */
    fun getArrayParams1(vararg params: String?): MutableList<Pair<String, String>> {
        val pairs = arrayListOf<Pair<String, String>>()
        for (item in params) {
            // The item is split at its first "=" only, so "a=b=c" becomes ("a", "b=c"). An item
            // with no "=" becomes (item, "").
            val hb = item?.split("=", limit = 2)
            if (hb != null) {
                if (hb.size > 1)
                    pairs += Pair(hb[0], hb[1])
                else if (hb.size == 1)
                    pairs += Pair(hb[0], "")
            }
        }
        pairs += Pair("app_ver", TApplication.app_ver.toString())
        pairs += Pair("app_token", TApplication.app_token.toString())
        return pairs
    }
    /**
     * Index 0 becomes "url" and index 1 becomes "method" as raw strings, so a null there becomes
     * "null". The app fields are written first, so a later param with the same name overwrites
     * them, and a duplicate name keeps its last value.
     */
    fun getArrayParams2(vararg params: String?): MutableMap<String, Any> {
        val fields = mutableMapOf<String, Any>()
        fields["app_ver"] = TApplication.app_ver.toString()
        fields["app_token"] = TApplication.app_token.toString()

        for ((index, item) in params.withIndex()) {
            when (index) {
                0 -> fields["url"] = item.toString()
                1 -> fields["method"] = item.toString()
                else -> {
                    val hb = item?.split("=", limit = 2)
                    if (hb != null) {
                        if (hb.size > 1)
                            fields[hb[0]] = hb[1]
                        else if (hb.size == 1)
                            fields[hb[0]] = ""
                    }
                }
            }
        }

        return fields
    }
    /**
     * The path is appended to gv_url_path, while Exec and ExecJF use gv_url_api.
     */
    suspend fun ExecJson(vararg params: String):String{
        var rr = ""
        val gson = Gson()
        try {
            val  hv = getArrayParams2(*params)
            val sMeth =  hv["url"].toString()
            val smm =  hv["method"].toString()
            // These are removed so that only the real fields reach the JSON body. Fuel.get sends
            // the same fields in the query string instead.
            hv.remove("url"); hv.remove("method")
            var jsonBody = gson.toJson(hv)

            val sapi = TApplication.gv_url_path+sMeth
            // The match is case-sensitive, so "POST" falls back to GET.
            val f  = when(smm) {
                "post" -> Fuel.post(sapi).body(jsonBody)
                "put" -> Fuel.put(sapi).body(jsonBody)
                "delete" -> Fuel.delete(sapi).body(jsonBody)
                else -> Fuel.get(sapi, hv.toList())
            }
            f.header("X-Api-Key" to "10000000-0000-0000-0000-000000000001")
            // HTTP errors come back as Result.Failure rather than as exceptions, so rr stays empty
            // and becomes "ERR" below.
            val (req, response, result) = f.awaitStringResponseResult()
            when (result) {
                is Result.Success<String> -> { rr =  result.value.toString() }
                is Result.Failure -> {
                    val ex = result.error.exception
                    val err = result.error.message
                    Log.d( "", "err= ${ex}/${err}" )
                }
            }
        } catch (ex: Exception) {
            Log.d("", "Error in NetF "+ex.message) ;
            return ""
        }
        // "ERR" stands for both a failed request and a successful empty body. "" comes only from
        // the catch block.
        rr = if( rr.length == 0 ) "ERR" else rr
        return rr
    }
    /**
     * Sends every pair from getArrayParams1, including the path and verb pairs. The result is
     * mapped like ExecJson's: response text, "ERR" or "".
     */
    suspend fun Exec(vararg params: String):String{
        var rr = ""; var smeth = ""
        try {
            val  hv = getArrayParams1(*params)
            // The path and verb are the keys of the first two pairs. If no params are given, the
            // path becomes "app_ver". These pairs are also sent as form fields, or with GET in the
            // query string.
            if(hv.size>0)  smeth = hv[0].first.toString(); var smm = ""
            if(hv.size>1)  smm = hv[1].first.toString()

            val sapi = TApplication.gv_url_api+smeth

            // A verb that is not "post", "put" or "delete" falls back to GET, with the parameters
            // in the query string.
            val f  = when(smm) {
                "post" -> Fuel.post(sapi, hv)
                "put" -> Fuel.put(sapi, hv)
                "delete" -> Fuel.delete(sapi, hv)
                else -> Fuel.get(sapi, hv)
            }
            f.header("X-Api-Key" to "10000000-0000-0000-0000-000000000001")
            val (req, response, result) = f.awaitStringResponseResult()
            when (result) {
                is Result.Success<String> -> { rr =  result.value.toString()  }
                is Result.Failure -> {
                    val ex = result.error.exception
                    val err = result.error.message
                    Log.d( "", "err= ${ex}/${err}" )
                }
            }
        } catch (ex: Exception){ Log.d("", "Error in NetF "+ex.message) ; return ""}
        rr = if( rr.length == 0 ) "ERR" else rr
        return rr
    }

    /**
     * Like getArrayParams2, but only index 0 is taken as "url". Every later param becomes a field,
     * including "[f]" file entries.
     */
    fun getArrayParams3(vararg params: String?): MutableMap<String, Any> {
        val fields = mutableMapOf<String, Any>()
        fields["app_ver"] = TApplication.app_ver.toString()
        fields["app_token"] = TApplication.app_token.toString()
        for ((index, item) in params.withIndex()) {
            if(index == 0)  fields["url"] = item.toString()
            else
            {
                val hb = item?.split("=", limit = 2)
                if (hb != null) {
                    if (hb.size > 1)
                        fields[hb[0]] = hb[1]
                    else if (hb.size == 1)
                        fields[hb[0]] = ""
                }
            }
        }
        return fields
    }
    // Collects "name[f]=path" parameters as file name -> path
    fun getParamsFiles(vararg params: String?): MutableMap<String, Any> {
        val files = mutableMapOf<String, Any>()
        for (item in params) {
            val hb = item?.split("=", limit = 2)
            if (hb != null && hb.size > 1) {
                if (hb[0].indexOf("[f]") >= 0) {
                    val ss = hb[0].replace("[f]", "")
                    files[ss] = hb[1]
                }
            }
        }
        return files
    }
    /**
     * From hv only the path is used. Every param, including the path and the "photo[f]" text
     * entries, goes out as a form pair through getArrayParams1.
     */
    suspend fun ExecJF(vararg params: String):String{
        var rr = ""
        try {
            var hv = getArrayParams3(*params)
            val h1 = getArrayParams1(*params)
            val h2 = getParamsFiles(*params)
            val smeth = hv["url"].toString()
            hv.remove("url")
            val urls = TApplication.gv_url_api + smeth

            // The request is always a POST. The timeout of 360000 ms gives slow file uploads up to
            // six minutes.
            val f  = Fuel.upload(urls,  Method.POST, h1)
            f.header("X-Api-Key" to "10000000-0000-0000-0000-000000000001")
            f.timeout(360000)

            for(item in h2){
                // A file with an empty or missing path is skipped without notice, but its text
                // pair from h1 is still sent.
                if(item.value.toString().length > 0 && File(item.value.toString()).exists()) {
                    f.add( FileDataPart.from(item.value.toString(), name = item.key) )
                        .timeout(360000)
                }
            }
            val (req, response, result) = f.awaitStringResponseResult()

            when (result) {
                is Result.Success<String> -> {  rr =  result.value.toString() }
                is Result.Failure -> {
                    val ex = result.error.exception
                    val err = result.error.message
                    Log.d( "", "err= ${ex}/${err}" )
                }
            }
        } catch (ex: Exception){ Log.d("", "Error in NetW "+ex.message) ; return ""}

        rr = if( rr.length == 0 ) "ERR" else rr
        return rr
    }



    /**
     * Runs Exec on Dispatchers.Default, so the building of the request and the wait for it happen
     * off the caller's dispatcher.
     */
    suspend fun getReq(vararg params: String): String = withContext(Dispatchers.Default) {
        return@withContext Exec(*params)
    }
    suspend fun getReqJson(vararg params: String): String = withContext(Dispatchers.Default) {
        return@withContext ExecJson(*params)
    }
    /**
     * Reads the whole response with a blocking stream. Unlike the other calls, its exceptions
     * reach the caller, and there is no "ERR" mapping.
     */
    suspend fun getUrl(url: String): String = withContext(Dispatchers.Default) {
            return@withContext URL(url).readText()
    }
    /**
     * Runs the multipart upload of ExecJF on Dispatchers.Default and returns its result unchanged.
     */
    suspend fun getReqJF(vararg params: String): String = withContext(Dispatchers.Default) {
        return@withContext ExecJF(*params)
    }
}

private fun <E> MutableList<E>.add(index: String, element: String) {
}
