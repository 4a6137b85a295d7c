/*
 * Exercise record that extends SubPlanoTreino with seven string fields, each with a getter and a
 * setter. clone makes a new instance by passing every field back through the constructor.
 */
package com.syrevan.PointFit.library;

public class CardioFitness extends SubPlanoTreino
{
	private String tempo;
	private String velocidade;
	/**
	 * The field keeps this spelling. Its getter is getInclinacaoNivel, but its setter is
	 * setInclinacaiNivel.
	 */
	private String inclinacaiNivel;
	private String FCT;
	private String regDistancia;
	private String regCalorias;
	private String regFrequenciaCardiaca;

	
	/**
	 * The third argument, series, is passed to the superclass as the sequence. figura sits between
	 * FCT and especificacao, and the last three arguments fill regDistancia, regCalorias and
	 * regFrequenciaCardiaca in that order.
	 */
	public CardioFitness(char plano, String nome, String series, String tempo, String velocidade, String inclinacaoNivel,
			String FCT, String figura, String especificacao, String idExercicio, String observacoes, String distancia, 
			String calorias, String fc)
	{
		super(plano, nome, series, figura, especificacao, idExercicio, observacoes);
		this.tempo = tempo;
		this.velocidade = velocidade;
		this.inclinacaiNivel = inclinacaoNivel;
		this.FCT = FCT;
		this.regDistancia = distancia;
		this.regCalorias = calorias;
		this.regFrequenciaCardiaca = fc;
	}
	
	public String getTempo()
	{
		return this.tempo;
	}
	
	public String getVelocidade()
	{
		return this.velocidade;
	}
	
	public String getInclinacaoNivel()
	{
		return this.inclinacaiNivel;
	}
	
	public String getFCT()
	{
		return this.FCT;
	}
	
	public String getRegDistancia()
	{
		return this.regDistancia;
	}
	
	public String getRegCalorias()
	{
		return this.regCalorias;
	}
	
	public String getRegFrequenciaCardiaca()
	{
		return this.regFrequenciaCardiaca;
	}
	
	public void setRegFrequenciaCardiaca(String freqCardiaca)
	{
		this.regFrequenciaCardiaca = freqCardiaca;
	}
	
	public void setRegDistancia(String distancia)
	{
		this.regDistancia = distancia;
	}
	
	public void setRegCalorias(String calorias)
	{
		this.regCalorias = calorias;
	}
	
	public void setTempo(String tempo)
	{
		this.tempo = tempo;
	}
	
	public void setVelocidade(String velocidade)
	{
		this.velocidade = velocidade;
	}
	
	public void setInclinacaiNivel(String inclinacaiNivel)
	{
		this.inclinacaiNivel = inclinacaiNivel;
	}
	
	public void setFCT(String FCT)
	{
		this.FCT = FCT;
	}
	
	@Override
	public CardioFitness clone()
	{
		// getSequencia fills the series slot, and the three reg values go last, just as the
		// constructor expects. A field added to the class must be passed here too, or clones lose
		// it.
		return new CardioFitness(super.getPlano(), super.getNome(), super.getSequencia(), getTempo(),
								getVelocidade(), getInclinacaoNivel(), getFCT(), super.getFigura(), super.getEspecificacao(),
								super.getIdExercicio(), super.getObservacoes(), getRegDistancia(), 
								getRegCalorias(), getRegFrequenciaCardiaca());
	}
}
