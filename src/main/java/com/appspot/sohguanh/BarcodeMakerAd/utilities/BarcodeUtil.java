package com.appspot.sohguanh.BarcodeMakerAd.utilities;

/**
 * Content checks per barcode format. Each returns true only for content the format's zxing writer
 * encodes; null or empty content gives false.
 */
public class BarcodeUtil
{
  private static final String CODABAR_BODY = "0123456789-$:/.+";
  /**
   * Codabar start and stop letters A to D, in either case, are stripped only when both ends carry
   * one.
   */
  private static final String CODABAR_GUARDS = "ABCDabcd";
  private static final String CODE_39_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ -.$/+%";

  public static boolean checkCODABAR(String content)
  {
    if (content == null || content.length() == 0)
    {
      return false;
    }
    String body = content;
    boolean startGuard = CODABAR_GUARDS.indexOf(content.charAt(0)) >= 0;
    boolean endGuard = CODABAR_GUARDS.indexOf(content.charAt(content.length() - 1)) >= 0;
    // A lone guard letter stays in the body and fails, e.g. "A" or "A123".
    if (content.length() >= 2 && startGuard && endGuard)
    {
      // For example "A123B" leaves "123", and "AB" leaves an empty body, which onlyChars accepts.
      body = content.substring(1, content.length() - 1);
    }
    return onlyChars(body, CODABAR_BODY);
  }

  public static boolean checkCODE_39(String content)
  {
    // Only uppercase letters are allowed, so lowercase content fails; the length is capped at 80.
    return content != null && content.length() > 0 && content.length() <= 80 && onlyChars(content, CODE_39_CHARS);
  }

  public static boolean checkEAN_8(String content)
  {
    return checkDigits(content, 7);
  }

  public static boolean checkEAN_13(String content)
  {
    return checkDigits(content, 12);
  }

  public static boolean checkITF(String content)
  {
    // ITF encodes digits in pairs, so the length must be even.
    return content != null && content.length() > 0 && content.length() <= 80 && content.length() % 2 == 0 && onlyChars(content, "0123456789");
  }

  public static boolean checkUPC_A(String content)
  {
    return checkDigits(content, 11);
  }

  private static boolean onlyChars(String content, String allowed)
  {
    for (int i = 0; i < content.length(); i++)
    {
      if (allowed.indexOf(content.charAt(i)) < 0)
      {
        return false;
      }
    }
    return true;
  }

  // Digits only, either the given length or one more whose last digit is the check digit
  private static boolean checkDigits(String content, int length)
  {
    if (content == null || (content.length() != length && content.length() != length + 1) || !onlyChars(content, "0123456789"))
    {
      return false;
    }
    if (content.length() == length)
    {
      return true;
    }
    // Weights 3 and 1 alternate from the digit next to the check digit leftwards
    int sum = 0;
    // For "9638507" the weights from the right are 3,1,3,1,3,1,3, which gives a sum of 86, so the
    // check digit is 4 and "96385074" passes.
    for (int i = length - 1, weight = 3; i >= 0; i--, weight = 4 - weight)
    {
      sum += (content.charAt(i) - '0') * weight;
    }
    // The outer % 10 turns a sum ending in 0 into check digit 0 instead of 10.
    return (10 - sum % 10) % 10 == content.charAt(length) - '0';
  }
}
