/*
 * Carries a numeric account status alongside the error message, and maps the known status codes to
 * fixed message names.
 */
package com.solvarex.appygamer.accounts;

public class AccountException extends Exception
{
  private int m_status;

  public AccountException(int status, String errorMessage)
  {
    super(errorMessage);

    m_status = status;
  }

  public int getStatus()
  {
    return m_status;
  }

  /**
   * Codes 0 to 7 map to their named messages, and any other value falls to the default, so status
   * 9 yields "UNKNOWN_ERROR_9". Placing default first doesn't change which case matches.
   */
  public static String getDefaultErrorMessage(int status)
  {
    String message;
    switch(status)
    {
      default:
        message = "UNKNOWN_ERROR_"+status;
        break;

      case 0:
        message = "NO_STATUS";
        break;

      case 1:
        message = "NO_ACCOUNT";
        break;

      case 2:
        message = "CREATION_FAIL";
        break;

      case 3:
        message = "CREATION_OK";
        break;

      case 4:
        message = "LOGIN_FAIL";
        break;

      case 5:
        message = "LOGIN_OK";
        break;

      case 6:
        message = "WRONG_PASSWORD";
        break;

      case 7:
        message = "WAIT_FOR_CONFIRMATION";
        break;
    }

    return message;
  }
}
