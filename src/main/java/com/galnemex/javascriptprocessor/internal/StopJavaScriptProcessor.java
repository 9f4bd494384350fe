/*
 * Only prints a message and ends its own JVM with exit status 0.
 */
package com.galnemex.javascriptprocessor.internal;

public class StopJavaScriptProcessor
  {

  public static void main(String[] args)
    {
    System.out.println("Stopping JS Processor");
    System.exit(0);
    }
  }
