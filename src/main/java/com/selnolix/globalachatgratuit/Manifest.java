/*
 * Holds the package-scoped C2D_MESSAGE permission name as one compile-time String constant.
 */
package com.selnolix.globalachatgratuit;

public final class Manifest
{
  public static final class permission
  {
    public static final java.lang.String C2D_MESSAGE="com.selnolix.globalachatgratuit.permission.C2D_MESSAGE";
 }
}
