/* Stand-in for Create's IWrenchable (com.simibubi.create.content.equipment.wrench): marks blocks the wrench can turn or pick up. */
package com.simibubi.create.content.equipment.wrench;

public interface IWrenchable {
}
