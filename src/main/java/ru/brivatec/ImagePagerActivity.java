package ru.brivatec;

/**
 * The chat's name for the full-screen picture viewer (extra "data"); ImagePager does the work.
 */
public class ImagePagerActivity extends ImagePager {
}
