package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import host.TestRoot;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EEPropsHandlerTest
{
	@BeforeAll
	static void setUp() throws Exception
	{
		TestRoot.prepare();
	}

	@Test
	void propertyIsStoredInTheDatabaseAndReadBack() throws Exception
	{
		EEPropsHandler.updateProperty(EEPropsHandler.CENTRAL, EEPropsHandler.CENTRAL_DB_NAME, "mssql");
		EEPropsHandler.updateProperty(EEPropsHandler.CENTRAL, EEPropsHandler.CENTRAL_DB_NAME, "postgres");

		try(PreparedStatement stmt = RelationalAPI.getInstance().getConnection().prepareStatement("select PROPVAL from EEAdditionalProps where PROBENAME = ?"))
		{
			stmt.setString(1, EEPropsHandler.CENTRAL);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			assertEquals("postgres", rs.getString(1));
		}
		assertEquals("postgres", EEPropsHandler.getProperty(EEPropsHandler.CENTRAL, EEPropsHandler.CENTRAL_DB_NAME));
	}
}
