/*
 * Writes the data held by VarietalsData as one XML document to varietals.xml in the process's
 * working directory. Each type's varietals are nested under it, with their description, flavors
 * and pairings.
 */
package com.evnora.swirl.lib.varietals;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class CreateXML
{

	public static void create()
	{
		// The whole document is built in memory first and written in one call at the end.
		StringBuffer sb = new StringBuffer();
		sb.append("<varietals>").append("\r\n");

		for (String type : VarietalsData.getTypes())
		{
			sb.append("<winetype type=\"" + type + "\">");
			for (String varietal : VarietalsData.getVarietals(type))
			{
				sb.append("<varietal name=\"" + varietal + "\">").append("\r\n");
				sb.append("<description>").append(VarietalsData.getGeneralInfo(varietal))
						.append("</description>\r\n");
				sb.append("<flavors>").append("\r\n");
				for (String flavor : VarietalsData.getFlavors(varietal))
				{
					sb.append("<flavor>").append(flavor).append("</flavor>").append("\r\n");
				}
				sb.append("</flavors>").append("\r\n");
				sb.append("<pairings>").append("\r\n");
				// Row 0 holds the pairing names, row 1 the matching images
				String[][] pairings = VarietalsData.getPairings(varietal);
				// getPairings returns an empty array for an unknown varietal, so the length check
				// guards pairings[0]. Row 1 is indexed alongside row 0 and must be just as long.
				for (int i = 0; pairings.length > 0 && i < pairings[0].length; i++)
				{
					sb.append("<pairing img=\"" + pairings[1][i] + "\">").append(pairings[0][i])
							.append("</pairing>").append("\r\n");
				}
				sb.append("</pairings>").append("\r\n");
				sb.append("</varietal>").append("\r\n");
			}
			sb.append("</winetype>").append("\r\n");
		}

		sb.append("</varietals>").append("\r\n");

		try
		{
			// Any write error is only printed; nothing is returned or rethrown.
			BufferedWriter out = new BufferedWriter(new FileWriter("varietals.xml"));
			out.write(sb.toString());
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
	}
}
