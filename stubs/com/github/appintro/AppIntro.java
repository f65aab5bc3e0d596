// Small working replacement for AppIntro 6 (not served): AppIntro, the intro activity with the classic layout.
package com.github.appintro;

public abstract class AppIntro extends AppIntroBase {
}
