/*
 * Stand-in for the support library's Fragment, which Glide 3.7.0 names beside the framework and
 * AndroidX types (Glide.with overloads, RequestManagerRetriever). The support library is left out
 * of this build, where no class is of this type, so Glide takes its Activity/Context paths.
 */
package android.support.v4.app;

public class Fragment {
}
