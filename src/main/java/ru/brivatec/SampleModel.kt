/*
 * Holds the data for one carousel card and exposes the image address read-only through imageURL.
 */
package ru.brivatec

import alirezat775.lib.carouselview.CarouselModel

class SampleModel(val idx:Int, val id:Int, val title:String, val descr:String, val descr2:String, private val img:String, val price:String) : CarouselModel() {

    val imageURL: String
        get() = img
}
