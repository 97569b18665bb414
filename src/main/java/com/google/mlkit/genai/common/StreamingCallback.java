package com.google.mlkit.genai.common;

/**
 * Interface for receiving asynchronous content generation results.
 *
 * <p> The onNewText callback is called for each new chunk of text that is generated. The
 * onNewThought callback is called for each new chunk of thinking text that is generated.
 */
public interface StreamingCallback {
  /** Called for each new chunk of text that is generated. */
  void onNewText(String text);

  /** Called for each new chunk of thinking text that is generated. */
  default void onNewThought(String thought) {}
}
