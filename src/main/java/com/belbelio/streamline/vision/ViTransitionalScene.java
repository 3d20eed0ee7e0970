/*
 * Declares an empty class with no members or behaviour.
 */
package com.belbelio.streamline.vision;

public class ViTransitionalScene
  {
}
