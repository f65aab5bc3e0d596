// Small working replacement for AppIntro 6 (not served): AppIntro2, the intro activity with the round-button layout.
package com.github.appintro;

public abstract class AppIntro2 extends AppIntroBase {
}
