/*
 * Serializable holder for what NewznabAPI parses from a server's capabilities: the "max" limit as
 * a string and a two-level category tree.
 */
package com.solvonix.sabconnect.newznabapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NewznabServerProperties implements Serializable {
 private static final long serialVersionUID = 7187303588358227731L;

 public String MaxLimit;

 public List<NewznabCategory> Categories = new ArrayList<NewznabCategory>();
 

 
 /**
  * Being non-static, each category is created through, and keeps a reference to, its enclosing
  * properties object, so serializing a category also serializes that object.
  */
 public class NewznabCategory implements Serializable{

	 
		 private static final long serialVersionUID = 6619000218735426694L;
		 public String Name;
		 public String ID;
		 public List<NewznabCategory> Subcategories = new ArrayList<NewznabCategory>();
	 
 }
}
