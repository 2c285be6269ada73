/*
 * Holds one account's data in public, mutable fields that callers read and write directly. Only
 * the sold-to list starts non-null; every other field stays null until something sets it.
 */
package com.dranotia.userservice;

import java.util.ArrayList;
import java.util.List;

/**
 * One of a user's MDM accounts, filled by UserService.populateAccounts: its sold-to numbers and
 * its company's details.
 */
public class Account
{
	public List <String> soldToNumbers = new ArrayList <> ();
	public String [] companyAddress;
	public String companyCity;
	public String companyCountry;
	public String companyName;
	public String companyTelephone;
	public String currency;
	public String role;
	public String type;
}
