// Stand-in for alirezat775 carousel-view's CarouselModel: the base type of the items a CarouselAdapter holds.
package alirezat775.lib.carouselview

open class CarouselModel
