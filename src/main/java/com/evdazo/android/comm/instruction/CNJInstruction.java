/*
 * Runs one OpenID login sub-command from a script instruction, chosen by the sub-command text at
 * parameter 2 and acting on the manager that OpenIDManager.getManager returns for the alias. The
 * constructor reads only the parameters that sub-command needs into fields, and execute later
 * dispatches on the same text to one private method, which reads those fields. IS_LOGGED resolves
 * its two label calls when the instruction is built and releases them after the jump. Except in
 * INFO, an IllegalStateException caught from the manager becomes error 1 on the environment.
 */
package com.evdazo.android.comm.instruction;

import android.content.Context;

import com.evdazo.MclCall;
import com.evdazo.MclEngineProxy;
import com.evdazo.MclEnvironment;
import com.evdazo.MclVariable;
import com.evdazo.android.comm.openid.OpenIDManager;
import com.evdazo.android.common.util.AbstractInstruction;
import com.evdazo.android.common.util.SmartCollection;
import com.evdazo.android.common.util.SyntaxErrorException;

import java.util.HashMap;
import java.util.Map;

/**
 * CNJ instruction allows to manage a Login with OpenID
 *
 * Syntax : $CNJ ($StorageManager), $xxx $LOGIN, Name, Password
 *          $CNJ ($StorageManager), $xxx $LOGOUT
 *          $CNJ ($StorageManager), $xxx $USER_INFO, $var
 *          $CNJ ($StorageManager), $xxx $INFO IS_LOGGED,$var,CLIENT_ID,$var,ACCESS_TOKEN,$var,...
 *          $CNJ ($StorageManager), $xxx $RELOAD
 *          $CNJ ($StorageManager), $xxx $IS_LOGGED,Label1,Label2
 */
public class CNJInstruction extends AbstractInstruction
{
    /**
     * Set only for IS_LOGGED, from parameters 3 and 4; null for every other sub-command.
     */
    private MclCall whenLoggedIn;
    private MclCall whenLoggedOut;
    /**
     * Never null, because a missing parameter gives "", which matches no branch in the constructor
     * or in execute.
     */
    private String cmd;
    /**
     * Key passed to OpenIDManager.getManager and OpenIDManager.reset; it is "Default" when
     * parameter 1 is absent.
     */
    private String alias;
    private String userName;
    private String password;

    /**
     * Filled by the constructor's final branch (LOGOUT, USER_INFO, RELOAD or any unknown text),
     * but read only by executeUserInfo.
     */
    private MclVariable mclVariable;
    /**
     * Maps each trimmed info key to its target variable; a repeated key keeps the last variable
     * given for it.
     */
    private Map<String, MclVariable> info_map = new HashMap<String, MclVariable>();

    public CNJInstruction(SmartCollection oInstructionParams)
    {
        // 0 -> $CNJ instruction already read ..
        // 1 -> Storage Key
        alias = oInstructionParams.safeGetString(1, "Default");
        // 2 -> sub command
        cmd = oInstructionParams.safeGetString(2, "");
        // Index of the first key of the INFO key/variable pairs; the other branches read fixed
        // indexes instead.
        int i = 3;
        if (cmd.equalsIgnoreCase("IS_LOGGED"))
        {
            // 3 -> pointer on Label : flow when logged in
            whenLoggedIn = oInstructionParams.getMclEnvironment().GetInterpreterCall(oInstructionParams.safeGetString(3, ""));
            // 4 -> pointer on Label : flow when logged out
            whenLoggedOut = oInstructionParams.getMclEnvironment().GetInterpreterCall(oInstructionParams.safeGetString(4, ""));
        }
        else if (cmd.equalsIgnoreCase("LOGIN"))
        {
            // 3 -> userName
            userName = oInstructionParams.safeGetString(3, null);
            // 4 -> password
            password = oInstructionParams.safeGetString(4, null);
        }
        // infos to read into variables
        else if (cmd.equalsIgnoreCase("INFO"))
        {
            // 3 -> info key, 4 -> variable to feed, and so on by pairs
            String key = oInstructionParams.safeGetString(i, null);
            MclVariable mclValue = oInstructionParams.getMclFunctionParams().GetParamAsIMclVariable(i + 1);
            // Reads pairs until a key or its variable is missing. With IS_LOGGED,$a,CLIENT_ID,$b
            // at 3 to 6, the first pass stores IS_LOGGED, the second stores CLIENT_ID, then 7 and
            // 8 give null and the loop stops; a trailing key without a variable is dropped.
            while (key != null && mclValue != null)
            {
                // Trimming lets " CLIENT_ID" match, but executeInfo compares keys
                // case-sensitively, so a lowercase key is stored and then ignored.
                info_map.put(key.trim(), mclValue);
                key = oInstructionParams.safeGetString(i + 2, null);
                mclValue = oInstructionParams.getMclFunctionParams().GetParamAsIMclVariable(i + 3);
                i += 2;
            }
        }
        else
        {
            // 3 -> identifier of the Mcl variable to feed in with user information
            mclVariable = oInstructionParams.getMclFunctionParams().GetParamAsIMclVariable(3L);
        }

    }

    @Override
    public void execute(Context callContext, MclEnvironment env)
    {
        // Sub-command text is matched ignoring case, and text that matches no branch does nothing.
        // RELOAD is the only branch that uses the Android context rather than the environment.
        if (cmd.equalsIgnoreCase("LOGIN"))
            executeLogin(env);
        else if (cmd.equalsIgnoreCase("LOGOUT"))
            executeLogout(env);
        else if (cmd.equalsIgnoreCase("USER_INFO"))
            executeUserInfo(env);
        else if (cmd.equalsIgnoreCase("IS_LOGGED"))
            executeIfLogged(env);
        else if (cmd.equalsIgnoreCase("INFO"))
            executeInfo(env);
        else if (cmd.equalsIgnoreCase("RELOAD"))
            executeReset(callContext);
    }

    private void executeIfLogged(MclEnvironment env)
    {
        try
        {
            // get OpenID manager associated to the alias
            OpenIDManager manager = OpenIDManager.getManager(alias);
            // An IllegalStateException from the lookup or from isLogged skips both jumps and
            // reaches the catch below.
            boolean isAuthentified = manager.isLogged();

            if (isAuthentified)
            {
                if (!MclEngineProxy.InterpreterGoto(whenLoggedIn))
                {
                    // The exception carries the index of the label parameter whose jump failed, 3
                    // for the logged-in label.
                    throw new SyntaxErrorException(3);
                }
            }
            else
            {
                if (!MclEngineProxy.InterpreterGoto(whenLoggedOut))
                {
                    throw new SyntaxErrorException(4);
                }
            }
        }
        catch (IllegalStateException e){
            env.SetError(1, e.getMessage());
        }
        finally
        {
            // Don't forget to release MclCall to unlock memory...
            whenLoggedIn.Release();
            // Both calls are released in every outcome, including after a successful jump or an
            // exception.
            whenLoggedOut.Release();
        }


    }

    private void executeLogin(MclEnvironment env)
    {
        try
        {
            // get OpenID manager associated to the alias
            OpenIDManager manager = OpenIDManager.getManager(alias);

            // The environment is passed so that the manager itself can run the login against it.
            manager.doLogin(env, userName, password);
        }
        catch (IllegalStateException e){
            env.SetError(1, e.getMessage());
        }
    }



    private void executeLogout(MclEnvironment env)
    {
        try
        {
            // get OpenID manager associated to the alias
            OpenIDManager manager = OpenIDManager.getManager(alias);

            manager.doLogout(env);
        }
        catch (IllegalStateException e){
            env.SetError(1, e.getMessage());
        }
    }

    private void executeUserInfo(MclEnvironment env)
    {
        // Without a target variable the sub-command does nothing and sets no error.
        if (mclVariable != null)
        {
            try
            {
                OpenIDManager manager = OpenIDManager.getManager(alias);

                String userId = manager.getUserInfo();
                mclVariable.Set(userId);
            }
            catch (RuntimeException e)
            {
                // Catches any RuntimeException, wider than the other methods, so a failing
                // getUserInfo or Set also becomes error 1.
                env.SetError(1, e.getMessage());
            }
        }
    }

    private void executeInfo(MclEnvironment env)
    {
        try {
            // An alias with no manager gives false, empty values and 0 rather than an error.
            OpenIDManager manager = null;
            try {
                // A lookup failure leaves manager null instead of ending the method, so each
                // requested variable still receives a value.
                manager = OpenIDManager.getManager(alias);
            } catch (IllegalStateException ignored) { }

            // HashMap order, not parameter order, decides the order in which variables are set;
            // keys matching no branch below are skipped.
            for (String key : info_map.keySet()){
                MclVariable mclVariableInfo = info_map.get(key);

                if ("IS_LOGGED".equals(key))
                {
                    // When manager is null the && short-circuits, so the variable gets false
                    // without calling isLogged.
                    mclVariableInfo.Set(manager != null && manager.isLogged());
                }
                else if ("CLIENT_ID".equals(key))
                {
                    String clientId = "";
                    // A null manager or a null value from the getter both leave the variable set
                    // to the empty string, as in the token branches below.
                    if (manager != null) {
                        String managerInfo = manager.getClientId();
                        if (managerInfo != null)
                            clientId = managerInfo;
                    }
                    mclVariableInfo.Set(clientId);
                }
                else if ("ACCESS_TOKEN".equals(key))
                {
                    String accessToken = "";
                    if (manager != null) {
                        String managerInfo = manager.getAccessToken();
                        if (managerInfo != null)
                            accessToken = managerInfo;
                    }
                    mclVariableInfo.Set(accessToken);
                }
                else if ("REFRESH_TOKEN".equals(key))
                {
                    String refreshToken = "";
                    if (manager != null) {
                        String managerInfo = manager.getRefreshToken();
                        if (managerInfo != null)
                            refreshToken = managerInfo;
                    }
                    mclVariableInfo.Set(refreshToken);
                }
                else if ("TOKEN_TYPE".equals(key))
                {
                    String tokenType = "";
                    if (manager != null) {
                        String managerInfo = manager.getTokenType();
                        if (managerInfo != null)
                            tokenType = managerInfo;
                    }
                    mclVariableInfo.Set(tokenType);
                }
                else if ("SCOPE".equals(key))
                {
                    String scope = "";
                    if (manager != null) {
                        String managerInfo = manager.getScope();
                        if (managerInfo != null)
                            scope = managerInfo;
                    }
                    mclVariableInfo.Set(scope);
                }
                else if ("ID_TOKEN".equals(key))
                {
                    String idToken = "";
                    if (manager != null) {
                        String managerInfo = manager.getIdToken();
                        if (managerInfo != null)
                            idToken = managerInfo;
                    }
                    mclVariableInfo.Set(idToken);
                }
                else if ("TOKEN_VALIDITY".equals(key))
                {
                    // Stays 0 when there is no manager; otherwise the manager's value is stored
                    // unchanged.
                    long tokenVal = 0L;
                    if (manager != null) {
                        tokenVal = manager.getTokenValidity();
                    }
                    mclVariableInfo.Set(tokenVal);
                }
            }
        }
        catch (IllegalStateException e){
            // Still reached when a getter such as isLogged throws IllegalStateException, since
            // only the lookup has its own catch; variables after the failing key are left unset.
            env.SetError(1, e.getMessage());
        }
    }

    /**
     * Resets the OpenID manager associated to the alias.
     */
    private void executeReset(Context callContext)
    {
        // release from OpenIDManager singleton
        OpenIDManager.reset(callContext, alias);
    }
}
