// Stand-in for alirezat775 carousel-view's CarouselListener: told the centred position after a scroll settles, and each scroll step.
package alirezat775.lib.carouselview

interface CarouselListener {
    fun onPositionChange(position: Int)
    fun onScroll(dx: Int, dy: Int)
}
