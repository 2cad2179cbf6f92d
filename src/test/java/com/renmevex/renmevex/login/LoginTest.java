package com.renmevex.renmevex.login;

import static org.junit.Assert.assertEquals;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.profile.Profile;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void logInOpensTheHomeScreenWithTheUsersSession() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        assertEquals(String.valueOf(account.userId), Profile.fromPreferences(home).getUserId());
    }
}
