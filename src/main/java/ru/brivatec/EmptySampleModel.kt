package ru.brivatec

import alirezat775.lib.carouselview.CarouselModel

/**
 * Carousel item shown when there is nothing to show; text is the message in its place.
 */
class EmptySampleModel(val text: String) : CarouselModel()
