/*
 * Stand-in for the NoodleNews SDK's native library (libnativeNoodleNews.so). NoodleXNews.init
 * only loads it; no caller needs anything inside, so it is empty. The Maven build compiles it
 * with the machine's gcc.
 */
