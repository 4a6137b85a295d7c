/*
 * Holds one physical assessment record: its id, registration date, staff number, nickname, sex,
 * obj, ati, notes and assessment type. nextDate is set separately through its setter.
 */
package com.syrevan.PointFit.library;

public class Inquiry {
    public Integer idAvaliacaoFisica, fk_numFuncionario, sex, fk_idTiposAvaliacaoFisica;
    public String dataRegisto, nickname, obj, ati, notes, nextDate;

    /**
     * The type id arrives as an int and is boxed. nextDate stays null until setNextDate is called.
     */
    public Inquiry(Integer idAvaliacaoFisica, String dataRegisto, Integer fk_numFuncionario, String nickname, Integer sex, String obj, String ati, String notes, int fk_idTiposAvaliacaoFisica) {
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

    /**
     * Returns null unless setNextDate has been called.
     */
    public String getNextDate() {
        return nextDate;
    }

    public void setNextDate(String nextDate) {
        this.nextDate = nextDate;
    }
}
