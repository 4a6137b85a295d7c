/*
 * Holds the functional-training values of one exercise, all kept as unparsed strings, on top of
 * the shared exercise data that SubPlanoTreino stores. TrainingPlanLoader creates one for each
 * "typePlan" 1 entry, and clone copies it through its getters.
 */
package com.syrevan.PointFit.library;

public class TreinoFuncional extends SubPlanoTreino {
    private String series, carga, repeticoes, intervalo, musculoAgonista, tempo, regRepeticoes,regCarga;

    /**
     * The last two parameters come in the order regCarga, then regRepeticoes. Callers must keep
     * that order, or the two values end up swapped.
     */
    public TreinoFuncional(char plano, String nome, String sequencia,
                           String series, String carga, String repeticoes,
                           String intervalo, String figura, String especificacao, String idExercicio,
                           String musculoAgonista, String tempo, String observacoes,
                           String regCarga,String regRepeticoes) {
        super(plano, nome, sequencia, figura, especificacao,idExercicio,observacoes);
        this.series = series;
        this.carga = carga;
        this.repeticoes = repeticoes;
        this.intervalo = intervalo;
        this.musculoAgonista = musculoAgonista;
        this.tempo = tempo;
        this.regRepeticoes= regRepeticoes;
        this.regCarga = regCarga;
    }

    public String getSeries() {
        return series;
    }

    public String getCarga() {
        return carga;
    }

    public String getRepeticoes() {
        return repeticoes;
    }

    public String getIntervalo() {
        return intervalo;
    }

    public String getTempo() {
        return tempo;
    }

    public String getMusculoAgonista() {
        return musculoAgonista;
    }

    public String getRegRepeticoes() {return regRepeticoes;}

    public String getRegCarga() {return regCarga;}

    /**
     * The parameter is named carga, but this setter changes regCarga, not the planned load.
     */
    public void setRegCarga(String carga) {this.regCarga = carga;}

    public void setRegRepeticoes(String repeticoes) {this.regRepeticoes = repeticoes;}

    public void setSeries(String series) { this.series = series;}

    public void setCarga(String carga){this.carga = carga;}

    public void setRepeticoes(String repeticoes) {this.repeticoes = repeticoes;}

    public void setIntervalo (String intervalo){this.intervalo = intervalo;}

    public void setTempo (String tempo){this.tempo = tempo;}

    /**
     * Builds a new object through the constructor from the getter values. Values set later through
     * SubPlanoTreino setters, such as the video or finished flag, are not passed to the copy.
     */
    public TreinoFuncional clone(){
        TreinoFuncional clone = new TreinoFuncional(super.getPlano(),super.getNome(),super.getSequencia(),
                getSeries(),getCarga(),getRepeticoes(),
                getIntervalo(),super.getFigura(),super.getEspecificacao(),super.getIdExercicio(),
                getMusculoAgonista(),getTempo(),super.getObservacoes(),getRegCarga(),getRegRepeticoes());

        return clone;
    }

}
