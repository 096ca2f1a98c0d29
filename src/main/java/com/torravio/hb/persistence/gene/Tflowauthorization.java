/*
 * JPA entity for TAUTORIZACIONFLUJO, with one row per user who must authorize a flow step, keyed
 * by that user and a sequence number. Each row records the requested subsystem, transaction and
 * version next to the ones used to authorize. It also records where the request came from (office,
 * branch, company, person, terminal and entering user), plus the amount, account, reason and a
 * large-text detail. Most columns can only be written through setters. Status, detail, rule name
 * and instance name can also be read back.
 */
package com.torravio.hb.persistence.gene;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.EmbeddedId;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * Notificacion a un usuario que debe autorizar un flujo; estatus null pendiente.
 */
@Entity
@Table(name = "TAUTORIZACIONFLUJO")
public class Tflowauthorization {

    @EmbeddedId
    private TflowauthorizationKey pk;

    /**
     * Null means pending. FlowTest expects the other authorizer's row to read N after one user
     * answers through BpmSendMessageSaveData.
     */
    private String estatus;

    /**
     * Stored as a large object, so setDetalle takes a java.sql.Clob that the caller builds, not a
     * String.
     */
    @Lob
    private Clob detalle;

    private String csubsistema;

    /**
     * The columns ending in _autoriza hold the subsystem, transaction and version used for the
     * authorization, next to the requested ones that lack the suffix.
     */
    private String csubsistema_autoriza;

    private String ctransaccion;

    private String ctransaccion_autoriza;

    private String versiontransaccion;

    private String versiontransaccion_autoriza;

    private Integer coficina;

    private Integer csucursal;

    private Integer cpersona_compania;

    private Integer cpersona;

    private String cusuario_ingreso;

    /**
     * FlowTest stores values shaped like 800-1 here: a rule code, a dash and a suffix.
     */
    private String nombreregla;

    /**
     * Ties the row to a flow. FlowTest first stores a message id here and expects BPMInitFlow to
     * replace it with the process instance id.
     */
    private String nombreinstancia;

    private String cterminal;

    private Timestamp freal;

    /**
     * A BigDecimal keeps the amount's scale exactly, with no binary rounding.
     */
    private BigDecimal montoautorizacion;

    private String ccuenta;

    private String motivo;

    public Tflowauthorization() {
    }

    /**
     * Sets only the key, so every other column stays null, including estatus.
     */
    public Tflowauthorization(TflowauthorizationKey pk) {
        this.pk = pk;
    }

    public void setPk(TflowauthorizationKey pk) {
        this.pk = pk;
    }

    public String getEstatus() {
        return estatus;
    }

    public void setEstatus(String estatus) {
        this.estatus = estatus;
    }

    public Clob getDetalle() {
        return detalle;
    }

    public void setDetalle(Clob detalle) {
        this.detalle = detalle;
    }

    public void setCsubsistema(String csubsistema) {
        this.csubsistema = csubsistema;
    }

    public void setCsubsistema_autoriza(String csubsistema_autoriza) {
        this.csubsistema_autoriza = csubsistema_autoriza;
    }

    public void setCtransaccion(String ctransaccion) {
        this.ctransaccion = ctransaccion;
    }

    public void setCtransaccion_autoriza(String ctransaccion_autoriza) {
        this.ctransaccion_autoriza = ctransaccion_autoriza;
    }

    public void setVersiontransaccion(String versiontransaccion) {
        this.versiontransaccion = versiontransaccion;
    }

    public void setVersiontransaccion_autoriza(String versiontransaccion_autoriza) {
        this.versiontransaccion_autoriza = versiontransaccion_autoriza;
    }

    public void setCoficina(Integer coficina) {
        this.coficina = coficina;
    }

    public void setCsucursal(Integer csucursal) {
        this.csucursal = csucursal;
    }

    public void setCpersona_compania(Integer cpersona_compania) {
        this.cpersona_compania = cpersona_compania;
    }

    public void setCpersona(Integer cpersona) {
        this.cpersona = cpersona;
    }

    public void setCusuario_ingreso(String cusuario_ingreso) {
        this.cusuario_ingreso = cusuario_ingreso;
    }

    public String getNombreregla() {
        return nombreregla;
    }

    public void setNombreregla(String nombreregla) {
        this.nombreregla = nombreregla;
    }

    public String getNombreinstancia() {
        return nombreinstancia;
    }

    public void setNombreinstancia(String nombreinstancia) {
        this.nombreinstancia = nombreinstancia;
    }

    public void setCterminal(String cterminal) {
        this.cterminal = cterminal;
    }

    public void setFreal(Timestamp freal) {
        this.freal = freal;
    }

    public void setMontoautorizacion(BigDecimal montoautorizacion) {
        this.montoautorizacion = montoautorizacion;
    }

    public void setCcuenta(String ccuenta) {
        this.ccuenta = ccuenta;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }
}
