/*
 * Picks the user who should receive work for a rule, and loads and evaluates BPM rule text. A user
 * can come from the acting user, from an account or person officer, or from a role, given by code
 * or by name. Role lookups run a native query for active users who hold the role in the detail's
 * company, have a CE or MA address row and are not the detail's own user; a UserTargetPolicy then
 * chooses one. getUserFromRoleDefault can instead run the rule named by company parameter
 * RULURESROL, which writes a replacement role into the detail. Every lookup reads rows whose
 * fhasta equals the default expiry timestamp.
 */
package com.torravio.drools;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.acco.Taccount;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.safe.Trole;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper con métodos auxiliares para las reglas y la asignación de usuarios.
 */
public final class FITHelper {

    /**
     * SLF4J logger, used only when manageAccountOfficer cannot read the account from the financial
     * request.
     */
    private static final Logger log = LoggerFactory.getLogger(FITHelper.class);

    /**
     * Created lazily by getInstance under the class lock; every public method is static, so the
     * instance holds no state.
     */
    private static FITHelper instance = null;

    /**
     * Log4j logger, used only by the constructor.
     */
    private static final org.apache.log4j.Logger LOG = TorravioLogger.getLogger();

    /**
     * Candidate query scoped to one branch and office: parameters fhasta, profile (role code),
     * user (excluded), suc, off and cia. Each joined table must match fhasta.
     */
    private static final String SQL_USER_BY_ROLE = "SELECT "
            + "    u.cusuario "
            + " FROM "
            + "  tusuarios u, "
            + "    tpersonadirecciones pd "
            + " WHERE "
            + "     u.fhasta=:fhasta "
            + " AND u.cestatususuario='ACT'"
            + " AND pd.cpersona=u.CPERSONA "
            + " AND pd.CTIPODIRECCION IN('CE', 'MA') "
            + " AND pd.fhasta=:fhasta"
            + " AND u.cusuario IN"
            + "     ( "
            + "        SELECT "
            + "            cur.cusuario "
            + "        FROM "
            + "            tcompaniausuariosroles cur, "
            + "            tcompaniausuarios cu "
            + "        WHERE "
            + "            cur.CROL=:profile "
            + "        AND cur.FHASTA=:fhasta and cu.cusuario <> :user "
            + "        AND cur.CPERSONA_COMPANIA=cu.CPERSONA_COMPANIA "
            + "        AND cur.CUSUARIO=cu.CUSUARIO "
            + "        AND cur.FHASTA=cu.FHASTA "
            + "        AND cu.CSUCURSAL=:suc "
            + "        AND cu.COFICINA=:off   and cu.cpersona_compania=:cia  "
            + "  ) ORDER BY "
            + "    cusuario";

    /**
     * Same candidate query without the suc and off filters, so it spans every branch and office of
     * company cia.
     */
    private static final String SQL_USER_BY_ROLE_WITHOUT_SUC_OF = "SELECT "
            + "    u.cusuario "
            + " FROM "
            + "  tusuarios u, "
            + " tpersonadirecciones pd "
            + " WHERE "
            + "     u.fhasta=:fhasta "
            + " AND u.cestatususuario='ACT'"
            + " AND pd.cpersona=u.CPERSONA "
            + " AND pd.CTIPODIRECCION IN('CE', 'MA') "
            + " AND pd.fhasta=:fhasta"
            + " AND u.cusuario IN"
            + "     (SELECT "
            + "cur.cusuario "
            + "        FROM "
            + "tcompaniausuariosroles cur, "
            + "            tcompaniausuarios cu "
            + "        WHERE  "
            + "cur.CROL=:profile "
            + "        AND cur.FHASTA=:fhasta and cu.cusuario <> :user "
            + " AND cur.CPERSONA_COMPANIA=cu.CPERSONA_COMPANIA "
            + "        AND cur.CUSUARIO=cu.CUSUARIO AND cur.FHASTA=cu.FHASTA and cu.cpersona_compania=:cia) ORDER BY "
            + "    cusuario";

    /**
     * Reads the numeric value of parameter RULURESROL; getUserFromRoleDefault uses it as the BPM
     * rule number that maps a role with no users to another role.
     */
    private static final String SQL_OBTENER_REGLA_ROL = "select valornumerico from tcompaniaparametrossistema where cparametrosistema = 'RULURESROL' AND FHASTA = :fhasta";
    /**
     * Account rows for one account number, used by manageAccountOfficer.
     */
    private static final String HQL_CUENTA = "from com.torravio.hb.persistence.acco.Taccount t where t.pk.ccuenta=:ccuenta AND t.pk.fhasta=:fhasta";

    /**
     * Double calls from several threads are serialized by the class lock, so only one instance is
     * ever created.
     */
    public static FITHelper getInstance() throws Exception {
        synchronized (FITHelper.class) {
            if (instance == null) {
                instance = new FITHelper();
            }
        }

        return instance;
    }

    private FITHelper() {
        LOG.debug("Crea singleton");
    }

    /**
     * Devuelve un usuario al azar que esta pertenece a un rol
     *
     * @param pRoleCode
     * @return
     */
    public static String getUserFromRoleCode (String pRoleCode, Detail pDetail) {
        // The code is parsed with Integer.valueOf, so a null or non-numeric code throws
        // NumberFormatException before any query runs.
        return getUserFromRoleCode(Integer.valueOf(pRoleCode), pDetail, UserTargetPolicy.RANDOM);
    }

    /**
     * Devuelve el usuario del rol con menos autorizaciones pendientes
     *
     * @param pRoleCode
     * @return
     */
    public static String getUserFromRoleCodeLessBusy (String pRoleCode, Detail pDetail) {
        return getUserFromRoleCode(Integer.valueOf(pRoleCode), pDetail, UserTargetPolicy.LESS_BUSSY);
    }

    /**
     * Devuelve un usuario al azar que esta pertenece a un rol
     *
     * @param pRole
     * @return
     */
    public static String getUserFromRole (String pRole, Detail pDetail) throws Exception {
        return getUserFromRole(pRole, pDetail, UserTargetPolicy.RANDOM);
    }

    /**
     * obtiene el usuario por rol con menos trabajo de TFlowauthorization
     *
     * @param pRole
     * @param pDetail
     * @return
     * @throws Exception
     */
    public static String getUserFromRoleLessBussy (String pRole, Detail pDetail) throws Exception {
        return getUserFromRole(pRole, pDetail, UserTargetPolicy.LESS_BUSSY);
    }
    
    /**
     * Obtiene un usuario del rol según la política indicada
     *
     * @param pRole
     * @param pDetail
     * @return
     * @throws Exception
     */
    public static String getUserFromRole (String pRole, Detail pDetail, UserTargetPolicy utp) throws Exception {
        // Throws RDL001 if no role has this description and RDL002 if more than one does.
        Integer roleCode = getRoleCodeByName(pRole);
        return getUserFromRoleCode(roleCode, pDetail, utp);
    }

    /**
     * Runs the candidate query and hands the non-empty list to getUserFromPolicy; an empty list
     * throws instead of returning null.
     */
    public static String getUserFromRoleCode (Integer pRoleCode, Detail pDetail, UserTargetPolicy utp) {
        Boolean withoutBranchOffice = false;
        // Any non-null _SUC_OF_ value switches to the company-wide query. Only a null value keeps
        // the origin branch and office filter.
        Object suc_of = pDetail.findFieldByNameCreate("_SUC_OF_").getValue();
        SQLQuery query;
        if (suc_of == null) {
            query = Helper.createSQLQuery(SQL_USER_BY_ROLE);
            query.setInteger("suc", pDetail.getOriginBranch());
            query.setInteger("off", pDetail.getOriginOffice());
        } else {
            query = Helper.createSQLQuery(SQL_USER_BY_ROLE_WITHOUT_SUC_OF);
            withoutBranchOffice = true;
        }
        // Makes list() return the cusuario values themselves rather than row arrays.
        query.addScalar("cusuario");
        query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        query.setInteger("profile", pRoleCode);
        query.setInteger("cia", pDetail.getCompany());
        // Excludes the acting user, so work is never routed back to the user who raised it.
        query.setString("user", pDetail.getUser());
        List<String> users = query.list();
        if (users.isEmpty()) {
            TorravioLogger.getLogger().
                    info("Usuario " + pDetail.getUser() + " profile"
                    + pRoleCode + " " + pDetail.getCompany() + " "
                    + pDetail.getOriginBranch() + " " + pDetail.getOriginOffice());
            // The error code tells which query came back empty: RDL003 for the branch-scoped
            // query, BPM033 for the company-wide one.
            if (!withoutBranchOffice) {
                throw new TorravioException("RDL003",
                        "NO SE HA PODIDO DETERMINAR UN USUARIO PARA EL ROL {0}, LA SUCURSAL {1}-{2} QUE POSEA UN EMAIL REGISTRADO, Y QUE NO SEA EL USUARIO {3}",
                        new Object[]{pRoleCode, pDetail.getOriginBranch(), pDetail.getOriginOffice(), pDetail.getUser()});
            } else {
                throw new TorravioException("BPM033",
                        "NO SE HA PODIDO DETERMINAR UN USUARIO PARA EL ROL {0}, QUE POSEA UN EMAIL REGISTRADO, Y QUE NO SEA EL USUARIO {1}",
                        new Object[]{pRoleCode, pDetail.getUser()});
            }
        }
        return getUserFromPolicy(users, utp);
    }
    
    /**
     * Picks one user from a non-empty list. RANDOM draws an index uniformly: with 3 users and
     * Math.random() = 0.7, the index is (int) 2.1 = 2. LESS_BUSSY prefers users with no pending
     * authorizations. Any other policy, including null, returns the empty string.
     */
    private static String getUserFromPolicy(List<String> list, UserTargetPolicy utp) {
        String user = "";
        if(UserTargetPolicy.RANDOM.equals(utp)) {
            Integer aleatorio = (int) (Math.random() * list.size());
            user = list.get(aleatorio);
        } 
        
        if(UserTargetPolicy.LESS_BUSSY.equals(utp)) {
            // Counts each candidate's authorizations whose estatus is null; users with no such
            // authorization produce no row.
            UtilHB util = new UtilHB("select o.pk.cusuario_autoriza, count(o.pk.sautorizacionflujo) as numero from Tflowauthorization o where o.pk.cusuario_autoriza in (:users) and o.estatus is null group by o.pk.cusuario_autoriza order by count(o.pk.sautorizacionflujo) asc");
            util.setParameterList("users", list);
            List<Object[]> lUsers = util.getList(false);
            // No rows means no candidate has pending work, so any of them is as idle as the rest.
            if(lUsers.isEmpty()) {
                user = getUserFromPolicy(list, UserTargetPolicy.RANDOM);
            } else {
                // Rows are sorted by ascending count of pending authorizations (null estatus), so
                // the first row has the fewest. Users with none have no row: one of them is picked.
                List<String> idle = new ArrayList<String>(list);
                for (Object[] row : lUsers) {
                    // row[0] is an Object, so this calls remove(Object) and drops the first equal
                    // user id rather than removing by index.
                    idle.remove(row[0]);
                }
                user = idle.isEmpty() ? (String) lUsers.get(0)[0] : getUserFromPolicy(idle, UserTargetPolicy.RANDOM);
            }
        }
        return user;
    }

    /**
     * Always uses the branch and office query. When that finds nobody, it runs the RULURESROL rule
     * with _ROL_ORI set to the original role name, then resolves the role the rule left in
     * _ROL_RES. That second lookup goes through getUserFromRole with the RANDOM policy, so it can
     * still throw RDL003 or BPM033 but never triggers the rule again.
     */
    public static String getUserFromRoleDefault(String pRole, Detail pDetail) throws Exception {
        Integer roleCode = getRoleCodeByName(pRole);
        SQLQuery query = Helper.createSQLQuery(SQL_USER_BY_ROLE);
        query.setInteger("suc", pDetail.getOriginBranch());
        query.setInteger("off", pDetail.getOriginOffice());
        query.addScalar("cusuario");
        query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        query.setInteger("profile", roleCode);
        query.setInteger("cia", pDetail.getCompany());
        query.setString("user", pDetail.getUser());
        List<String> users = query.list();
        if (users.isEmpty()) {
            TorravioLogger.getLogger().
                    info("Usuario " + pDetail.getUser() + " profile"
                    + roleCode + " " + pDetail.getCompany() + " "
                    + pDetail.getOriginBranch() + " " + pDetail.getOriginOffice());
            SQLQuery defrol = Helper.createSQLQuery(SQL_OBTENER_REGLA_ROL);
            defrol.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            BigDecimal regla = null;
            try {
                // The rule number comes from company parameter RULURESROL; a query error or a
                // missing row is reported as a missing rule setup.
                regla = (BigDecimal) Objects.requireNonNull(defrol.uniqueResult());
            } catch (Exception e) {
                // A query failure, a missing parameter row (null result) or more than one row all
                // surface as BPM044.
                throw new TorravioException("BPM044", "NO ESTA PARAMETRIZADO LA REGLA DE ROLES", e, new Object[0]);
            }
            // Gives the rule the role that had no users; the lookup below resolves whatever role
            // name the rule stored in _ROL_RES.
            pDetail.findFieldByNameCreate("_ROL_ORI").setValue(pRole);
            String textoregla = findDrl(regla.intValue());
            evalRule(textoregla, pDetail);
            return getUserFromRole(pDetail.findFieldByNameCreate("_ROL_RES").getStringValue(), pDetail);
        }
        // Same uniform pick as the RANDOM policy in getUserFromPolicy.
        Integer aleatorio = (int) (Math.random() * users.size());
        return users.get(aleatorio);
    }

    /**
     * Matches the description exactly and requires exactly one current role row, returning its
     * crol key part.
     */
    public static Integer getRoleCodeByName (String pRoleName) {
        UtilHB util = new UtilHB("from com.torravio.hb.persistence.safe.Trole r where " + "r.descripcion=:des and r.pk.fhasta=:fhasta");
        util.setString("des", pRoleName);
        util.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        List<Trole> roles = util.getList(false);
        if (roles.isEmpty()) {
            throw new TorravioException("RDL001", "EL ROL {0} NO SE ENCUENTRA REGISTRADO", new Object[]{pRoleName});
        }
        if (roles.size() != 1) {
            throw new TorravioException("RDL002", "SE HA ENCONTRADO MAS DE UN ROL CON EL NOMBRE  {0}", new Object[]{pRoleName});
        }
        return roles.get(0).getPk().getCrol();
    }

    /**
     * Obtiene el oficial de la cuenta
     *
     * @param pDetail
     * @return
     */
    public static String manageAccountOfficer (Detail pDetail) throws Exception {
        // Precedence is the OFICIALORIGEN field, then the CCUENTA field, then the account of the
        // first item of the detail's financial request. It returns null when none yields an
        // officer.
        String valor = null;
        String oficial = (String) BeanManager.convertObject(pDetail.findFieldByNameCreate("OFICIALORIGEN").getValue(), String.class);
        if (oficial == null) {
            String ccuenta = (String) BeanManager.convertObject(pDetail.findFieldByNameCreate("CCUENTA").getValue(), String.class);
            if (ccuenta == null) {
                // Any failure here, such as a request with no items, is logged and leaves ccuenta
                // null, so no account query runs.
                try {
                    ccuenta = pDetail.toFinancialRequest().
                            getItems().iterator().next().getAccount();
                } catch (Exception e) {
                    log.error("Error desconocido al encontrar la cuenta", e);
                }
            }
            TorravioLogger.getLogger().error("aki " + ccuenta);
            if (ccuenta != null) {
                UtilHB utilHB = new UtilHB();
                utilHB.setSentence(HQL_CUENTA);
                utilHB.setString("ccuenta", (String) BeanManager.convertObject(ccuenta, String.class));
                utilHB.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                utilHB.setReadonly(true);
                List<Taccount> result = utilHB.getList(false);
                if (!result.isEmpty()) {
                    // If several rows match, the officer of the last one read is kept.
                    for (Taccount taccount : result) {
                        valor = taccount.getCusuario_oficialcuenta();
                        TorravioLogger.getLogger().error("valor " + valor);
                    }
                }
            }
        } else {
            valor = oficial;
        }
        return valor;
    }

    /**
     * Obtiene el oficial de la persona
     *
     * @param pDetail
     * @return
     */
    public static String managePersonOfficer (Detail pDetail) throws Exception {
        // Precedence is the OFICIAL field, then the officer of the person whose CPERSONA field is
        // set. It returns null if neither gives one or the person row does not exist.
        String valor = null;
        String oficial = (String) BeanManager.convertObject(pDetail.findFieldByNameCreate("OFICIAL").getValue(), String.class);
        if (oficial == null) {
            String cpersona = (String) BeanManager.convertObject(pDetail.findFieldByNameCreate("CPERSONA").getValue(), String.class);
            TorravioLogger.getLogger().error("aki " + cpersona);
            if (cpersona != null) {
                // CPERSONA is converted to Integer to build the person key at the default expiry
                // timestamp.
                TpersonKey pk = new TpersonKey((Integer) BeanManager.convertObject(cpersona, Integer.class), ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                Tperson p = (Tperson) Helper.getBean(Tperson.class, pk);
                if (p != null) {
                    valor = p.getCusuario_oficialpersona();
                }
            }
        } else {
            valor = oficial;
        }
        return valor;
    }

    /**
     * Obtienen un usuario dado un campo
     *
     * @param pCampo
     * @param pDetail
     * @return
     */
    public static String getUser (String pCampo, Detail pDetail) throws Exception {
        // USER, OFICIAL CUENTA and OFICIAL PERSONA are keywords. Any other value is taken as a
        // role name and resolved with the RANDOM policy.
        String valor = null;
        if (pCampo.compareTo("USER") == 0) {
            valor = pDetail.getUser();
        } else if (pCampo.compareTo("OFICIAL CUENTA") == 0) {
            valor = manageAccountOfficer(pDetail);
        } else if (pCampo.compareTo("OFICIAL PERSONA") == 0) {
            valor = managePersonOfficer(pDetail);
        } else {
            // Returns directly because the role path throws rather than returning null, so only
            // the keyword paths reach the null check.
            return getUserFromRole(pCampo, pDetail);
        }
        if (valor == null) {
            // Raised when the acting user is unset or no officer could be found.
            throw new TorravioException("RDL-004",
                    "NO SE HA PODIDO DETERMINAR EL USUARIO HA NOTIFICAR", new Object[0]);
        }
        return valor;
    }

    /**
     * Reads the pseudocodigo CLOB of the current definition row for the rule number; if several
     * rows match, the last one read wins. No row, or an empty text, throws BPM-02.
     */
    public static String findDrl (Integer bpmRule) throws Exception {
        String hql = " from com.torravio.hb.persistence.rule.Trulesbpmdefinitions tr "
                + " where tr.pk.creglabpm= :rule "
                + " and tr.pk.fhasta= :expireDate ";
        UtilHB util = new UtilHB(hql);
        util.setInteger("rule", bpmRule);
        util.setTimestamp("expireDate", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        ScrollableResults rst = null;
        String data = "";
        try {
            rst = util.getScroll();
            while (rst.next()) {
                Trulesbpmdefinitions definition = (Trulesbpmdefinitions) rst.get(0);
                Clob clob = definition.getPseudocodigo();
                data = BeanManager.readClob(clob);
            } // while
        } finally {
            // Closed in finally so the scroll's cursor is released even when reading the CLOB
            // fails.
            if (rst != null) {
                rst.close();
            }
        }
        if ("".equals(data)) {
            throw new TorravioException("BPM-02", "SIN ARCHIVO DE DEFINICION PARA LA REGLA {0}", new Object[]{bpmRule});
        }
        return data;
    }

    /**
     * Compiles the DRL text on every call and evaluates it against the detail. RuleHelper caches
     * compiled managers instead. getBytes uses the platform default charset.
     */
    public static void evalRule (String ruleDef, Serializable pDetail) throws Exception {
        InputStream input = new ByteArrayInputStream(ruleDef.getBytes());
        RuleManager manager = new RuleManager(input, RuleTypes.DRL);
        manager.evalRules(pDetail);
        input.close();
    }
}
