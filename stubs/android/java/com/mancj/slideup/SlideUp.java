// Stand-in for SlideUp-Android's SlideUp: the app only declares a field of this type (TTabNewsList.slideUp).
package com.mancj.slideup;

public class SlideUp {
}
