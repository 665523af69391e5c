/*
 * Holds one user's account profile and server counters as public fields, with a display-name
 * helper and value semantics limited to the profile fields. clone, equals and hashCode all cover
 * the same ten fields: id, provider, uid, the two names, email, password, icon, newsletter and
 * digest. They leave out the counters, status, error text, tags, filter and profile bytes, so two
 * accounts that differ only in those compare equal.
 */
package com.solvarex.appygamer.accounts;

public class Account
{
  public String id;
  public String provider; // "MR", "Facebook", "Google"...
  public String uid;
  public String firstName;
  public String lastName;
  public String email;
  public String password;
  public String icon;
  public String errorMessage;
  public int nbRead, nbShare, nbRate;
  public int status;
  public boolean newsletter;
  public boolean digest;
  public int[] tags;
  public int [] filter;
  public byte[] profileData;

  public String name()
  {
    return concat(firstName, lastName);
  }

  /**
   * Joins the parts with one space, using only the non-empty ones. ("Ann", "Lee") gives "Ann Lee",
   * (null, "Lee") gives "Lee", and both empty gives "", never null.
   */
  public static String concat(String firstName, String lastName)
  {
    if(!isEmpty(firstName))
    {
      if(!isEmpty(lastName))
        firstName = firstName + ' ' + lastName;
    }
    else if(!isEmpty(lastName))
    {
      firstName = lastName;
    }
    else
      firstName = "";

    return firstName;
  }

  private static boolean isEmpty(String s)
  {
    // The literal text "null" counts as empty too, so a name stored that way is left out of
    // concat.
    return s == null || s.equals("") || s.equals("null");
  }

  @Override
  public Object clone()
  {
    Account account = new Account();
    account.id = this.id;
    account.provider = this.provider;
    account.uid = this.uid;
    account.firstName = this.firstName;
    account.lastName = this.lastName;
    account.email = this.email;
    account.password = this.password;
    account.icon = this.icon;
    account.newsletter = this.newsletter;
    account.digest = this.digest;

    return account;
  }

  @Override
  public boolean equals(Object object)
  {
    boolean b = false;

    if(object instanceof Account)
    {
      Account account = (Account)object;

      b = equals(this.id, account.id)
        && equals(this.provider, account.provider)
        && equals(this.uid, account.uid)
        && equals(this.firstName, account.firstName)
        && equals(this.lastName, account.lastName)
        && equals(this.email, account.email)
        && equals(this.password, account.password)
        && equals(this.icon, account.icon)
        && equals(this.newsletter, account.newsletter)
        && equals(this.digest, account.digest);
    }

    return b;
  }

  @Override
  public int hashCode()
  {
    // Combines the same fields as equals with the multiply-by-31 scheme, null strings contributing
    // 0, so equal accounts get equal hashes.
    int h = hash(id);
    h = 31 * h + hash(provider);
    h = 31 * h + hash(uid);
    h = 31 * h + hash(firstName);
    h = 31 * h + hash(lastName);
    h = 31 * h + hash(email);
    h = 31 * h + hash(password);
    h = 31 * h + hash(icon);
    h = 31 * h + (newsletter ? 1 : 0);
    h = 31 * h + (digest ? 1 : 0);
    return h;
  }

  private static int hash(String s)
  {
    return s != null ? s.hashCode() : 0;
  }

  private static boolean equals(String s1, String s2)
  {
    // Two nulls are equal, while a null and a non-null are not.
    return s1 != null ? s1.equals(s2) : s2 == null;
  }

  private static boolean equals(boolean b1, boolean b2)
  {
    return b1 == b2;
  }
}
