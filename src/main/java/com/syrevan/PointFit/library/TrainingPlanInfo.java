/*
 * Holds the header data of one training plan in public fields copied from the constructor, with no
 * checks or conversion. inicio and fim stay strings, and frequencia, peso, altura and numEsquema
 * are boxed Integers that may be null. Any field can be reassigned directly at any time.
 */
package com.syrevan.PointFit.library;

public class TrainingPlanInfo {
    public Integer id_planoTreino;
    public String professor;
    public Integer numEsquema;
    public String objectivo;
    public String inicio;
    public String fim;
    public Integer frequencia;
    public Integer peso;
    public Integer altura;
    public String metodoTreino;
    public String modoAplicacao;
    public String tipoTrabalhoMuscular;
    public String intensidade;
    public String observacoes;


    public TrainingPlanInfo(Integer id_planoTreino, String professor, Integer numEsquema, String objectivo, String inicio, String fim, Integer frequencia, Integer peso, Integer altura,String metodoTreino, String modoAplicacao, String tipoTrabalhoMuscular, String intensidade, String observacoes) {
        this.id_planoTreino = id_planoTreino;
        this.professor = professor;
        this.numEsquema = numEsquema;
        this.objectivo = objectivo;
        this.inicio = inicio;
        this.fim = fim;
        this.frequencia = frequencia;
        this.peso = peso;
        this.altura = altura;
        this.metodoTreino = metodoTreino;
        this.modoAplicacao = modoAplicacao;
        this.tipoTrabalhoMuscular = tipoTrabalhoMuscular;
        this.intensidade = intensidade;
        this.observacoes = observacoes;
    }
}
