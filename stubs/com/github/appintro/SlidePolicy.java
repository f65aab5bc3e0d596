// Small working replacement for AppIntro 6 (not served): a slide that can keep the user from moving on.
package com.github.appintro;

public interface SlidePolicy {
    boolean isPolicyRespected();

    void onUserIllegallyRequestedNextPage();
}
