/*
 * Holds one physical evaluation as public fields set by the constructor. Dates are kept as
 * strings. nextDate is not a constructor parameter, so it stays null until setNextDate or a direct
 * assignment fills it.
 */
package com.syrevan.PointFit.library;

public class PhysicalEvaluation {
    public Integer idAvaliacaoFisica;
    public String dataRegisto;
    public String nextDate;
    public Integer fk_numFuncionario;
    public String nickname;
    public Integer sex;
    public String obj;
    public String ati;
    public String notes;
    public Integer fk_idTiposAvaliacaoFisica;

    /**
     * The last parameter is a primitive int that is autoboxed into the Integer field, so callers
     * cannot pass null for it as they can for the other Integer parameters.
     */
    public PhysicalEvaluation(Integer idAvaliacaoFisica, String dataRegisto, Integer fk_numFuncionario, String nickname, Integer sex, String obj, String ati, String notes, int fk_idTiposAvaliacaoFisica) {
        this.idAvaliacaoFisica = idAvaliacaoFisica;
        this.dataRegisto = dataRegisto;
        this.fk_numFuncionario = fk_numFuncionario;
        this.nickname = nickname;
        this.sex = sex;
        this.obj = obj;
        this.ati = ati;
        this.notes = notes;
        this.fk_idTiposAvaliacaoFisica = fk_idTiposAvaliacaoFisica;
    }

    public String getNextDate() {
        return nextDate;
    }

    public void setNextDate(String nextDate) {
        this.nextDate = nextDate;
    }
}
