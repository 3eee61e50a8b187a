/* Stand-in for an ironSource reward placement (see com.ironsource.mediationsdk.IronSource). */
package com.ironsource.mediationsdk.model;

public class Placement {
}
